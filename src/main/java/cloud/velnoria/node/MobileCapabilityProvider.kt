/*
 * Lists tool names, describes the tools, and runs one with JSON arguments and a cancel check.
 */
package cloud.velnoria.node

import org.json.JSONObject

internal interface MobileCapabilityProvider {
    val toolNames: Set<String>
    fun descriptors(observedAt: String): List<JSONObject>
    fun execute(tool: String, args: JSONObject, cancelled: () -> Boolean): MobileCapabilityResult
    fun close() {}
}
