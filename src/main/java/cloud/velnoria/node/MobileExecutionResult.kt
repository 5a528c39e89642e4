/*
 * Pairs a JSON result with attached artifacts, defaulting to none.
 */
package cloud.velnoria.node

import org.json.JSONObject

internal data class MobileExecutionResult(
    val result: JSONObject,
    val artifacts: List<MobileArtifact> = emptyList()
)
