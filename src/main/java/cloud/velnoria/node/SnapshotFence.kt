package cloud.velnoria.node

import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps up to capacity tickets, evicting the oldest. A ticket expires ttlMs after recording.
 */
internal class SnapshotFence(
    private val elapsed: () -> Long,
    private val capacity: Int = 64,
    private val ttlMs: Long = 120_000,
) {
    data class Ticket(
        val id: String,
        val maxDepth: Int,
        val maxNodes: Int,
        val revision: Long,
        val fingerprint: String,
        val strict: Boolean,
        val stable: Boolean,
        val at: Long,
    )

    private val session = UUID.randomUUID().toString().replace("-", "").take(12)
    private val tickets = LinkedHashMap<String, Ticket>()

    @Synchronized
    fun record(
        content: JSONObject,
        maxDepth: Int,
        maxNodes: Int,
        revision: Long,
        finalRevision: Long,
    ): Ticket {
        /**
         * Sorted keys make equal content hash equally, e.g. {"b":1,"a":2} becomes {"a":2,"b":1}.
         */
        val canonical = canonical(content)
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val nodes = content.optJSONArray("nodes") ?: JSONArray()
        /**
         * Truncated content or any password node makes the ticket strict.
         */
        val strict = content.optBoolean("truncated") ||
            (0 until nodes.length()).any { nodes.optJSONObject(it)?.optBoolean("password") == true }
        val ticket = Ticket(
            id = "uisnap_${session}_${revision}_${maxDepth}_${maxNodes}_${fingerprint.take(32)}",
            maxDepth = maxDepth,
            maxNodes = maxNodes,
            revision = revision,
            fingerprint = fingerprint,
            strict = strict,
            stable = revision == finalRevision,
            at = elapsed(),
        )
        /**
         * Removing first moves a re-recorded id to the newest end before eviction.
         */
        tickets.remove(ticket.id)
        tickets[ticket.id] = ticket
        while (tickets.size > capacity) tickets.remove(tickets.keys.first())
        return ticket
    }

    @Synchronized
    fun lookup(id: String): Ticket {
        val ticket = tickets[id] ?: return conflict()
        if (elapsed() - ticket.at >= ttlMs) {
            tickets.remove(id)
            return conflict()
        }
        return ticket
    }

    /**
     * Conflicts unless the reference is still live and both are stable with equal limits and
     * fingerprint. Revisions must match unless semantic and neither is strict.
     */
    fun requireCurrent(reference: Ticket, current: Ticket, semantic: Boolean) {
        lookup(reference.id)
        if (
            !reference.stable ||
            !current.stable ||
            reference.maxDepth != current.maxDepth ||
            reference.maxNodes != current.maxNodes ||
            reference.fingerprint != current.fingerprint ||
            ((!semantic || reference.strict || current.strict) && reference.revision != current.revision)
        ) conflict()
    }

    private fun conflict(): Nothing = throw CapabilityException(
        "conflict",
        "The UI changed after the referenced snapshot; inspect it again.",
        false
    )

    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonical(value.get(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        JSONObject.NULL, null -> "null"
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}
