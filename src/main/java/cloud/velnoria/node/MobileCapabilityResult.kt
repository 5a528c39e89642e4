/*
 * Pairs a tool's JSON output with any artifacts, none by default.
 */
package cloud.velnoria.node

import org.json.JSONObject

internal data class MobileCapabilityResult(
    val output: JSONObject,
    val artifacts: List<MobileArtifact> = emptyList()
)
