/*
 * Gates screen-changing actions behind a single leased control session owned by one account and
 * actor. A caller begins a session to get a token, passes that token to acquire for each action,
 * and must close the returned Operation when the action ends. Renew extends the lease and end
 * releases it. All state sits under the instance lock, every change is saved through persist and
 * announced through changed, and leases run on a monotonic clock.
 */
package cloud.velnoria.node

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Clocks, saved state and callbacks are injected so that get can supply the Android ones. The
 * saved object only seeds paused, mode, reason, intent and history.
 */
class ScreenControl(
  private val elapsed: () -> Long = { SystemClock.elapsedRealtime() },
  private val wall: () -> Long = { System.currentTimeMillis() },
  saved: JSONObject = JSONObject(),
  private val persist: (JSONObject) -> Unit = {},
  private val changed: () -> Unit = {},
) {
  // Handle for one in-flight action. It stays in operations until close, which keeps begin and
  // resume blocked while actions settle.
  inner class Operation internal constructor() {
    private var closed = false

    /**
     * Runs action while holding the ScreenControl lock, so a release or lease expiry cannot slip
     * between the check and the action.
     */
    fun <T> guard(cancelled: () -> Boolean, action: () -> T): T = synchronized(this@ScreenControl) {
      expire()
      if (closed || !accepting || cancelled()) {
        throw CapabilityException("cancelled", "Screen control was released before this action.", retryable = false)
      }
      action()
    }

    fun cancelled(): Boolean = synchronized(this@ScreenControl) {
      expire()
      closed || !accepting
    }

    /**
     * A second call returns at once. Uncertain interrupts the whole session because the screen's
     * outcome is unknown. Otherwise the last closing operation moves handing_back to released, or
     * moves an accepting session back to waiting.
     */
    fun close(uncertain: Boolean = false): Unit = synchronized(this@ScreenControl) {
      if (closed) return
      closed = true; operations.remove(this)
      when {
        uncertain -> { accepting = false; mode = "interrupted"; reason = "unknown_outcome" }
        mode == "handing_back" && operations.isEmpty() -> mode = "released"
        accepting && operations.isEmpty() -> mode = "waiting"
      }
      save()
    }
  }

  companion object {
    const val ACTION_CHANGED = "cloud.velnoria.node.SCREEN_CONTROL_CHANGED"
    val MUTATIONS = setOf("ui.action", "ui.gesture", "device.navigation", "app.open")
    @Volatile private var instance: ScreenControl? = null

    /**
     * Double-checked lazy singleton: the volatile field lets later calls skip the lock, and the
     * second check stops two threads from building two instances.
     */
    fun get(context: Context): ScreenControl = instance ?: synchronized(this) {
      instance ?: run {
        val app = context.applicationContext
        val preferences = app.getSharedPreferences("adc_screen_control", Context.MODE_PRIVATE)
        // Missing or unparseable saved state falls back to an empty object, so the instance starts
        // idle.
        val saved = runCatching { JSONObject(preferences.getString("state", "{}")!!) }.getOrElse { JSONObject() }
        // commit writes synchronously, and a false result throws from check, so a failed write
        // surfaces to whoever triggered save.
        val persist: (JSONObject) -> Unit = {
          check(preferences.edit().putString("state", it.toString()).commit()) { "Unable to persist screen control state." }
        }
        val changed: () -> Unit = {
          app.sendBroadcast(Intent(ACTION_CHANGED).setPackage(app.packageName))
        }
        ScreenControl(saved = saved, persist = persist, changed = changed).also { instance = it }
      }
    }

    /**
     * Identity key of the form accountId:type:id. A missing actor or field throws from the JSON
     * getters.
     */
    private fun ownerOf(invocation: JSONObject): String = invocation.getJSONObject("actor").let {
      "${invocation.getString("accountId")}:${it.getString("type")}:${it.getString("id")}"
    }

    /**
     * Returns null when there is no metadata or no intent key, so callers keep the previous
     * intent. A present value is trimmed and must then be non-blank, at most 160 characters, and
     * free of control characters such as newline (code 10) or DEL (127).
     */
    fun declaredIntent(invocation: JSONObject): String? {
      val metadata = invocation.optJSONObject("metadata") ?: return null
      if (!metadata.has("intent")) return null
      val text = metadata.getString("intent").trim()
      if (
        text.isBlank() || text.length > 160 ||
        text.any { it.code < 32 || it.code == 127 }
      ) {
        throw CapabilityException("invalid_request", "Intent must be a short single line of at most 160 characters.", retryable = false)
      }
      return text
    }
  }

  private val operations = mutableSetOf<Operation>()
  private val history = saved.optJSONArray("history") ?: JSONArray()
  private var paused = saved.optBoolean("paused")
  private var mode = saved.optString("mode", "idle")
  private var reason = saved.optString("reason")
  private var intent = saved.optString("intent")
  // Session token, owner, deadline and accepting are never persisted, so a restart always ends a
  // session.
  private var sessionId: String? = null
  private var owner: String? = null
  private var deadline = 0L
  // True only while the session may start new actions. It turns false on end, takeover, interrupt
  // or expiry, even while operations still settle.
  private var accepting = false

  init {
    // A session cannot survive a restart; mark any active one as interrupted.
    if (mode in setOf("using", "waiting", "handing_back")) {
      mode = "interrupted"; reason = "restart"; save()
    }
  }

  @Synchronized
  fun execute(invocation: JSONObject, args: JSONObject): JSONObject {
    expire()
    val requester = ownerOf(invocation)
    val requestedSession = args.optString("controlSessionId")
    return when (args.getString("action")) {
      "status" -> status(requester, requestedSession)
      "begin" -> {
        if (paused) denied("Screen control is paused by you. Resume it in ADC → This phone.")
        // Begin is refused while another session is accepting or while actions from a released one
        // are still open.
        if (accepting || operations.isNotEmpty()) conflict("Screen control is already in use or still settling.")
        val lease = lease(args)
        // Begin replaces the intent outright and clears it when none is declared. Renew and
        // acquire only overwrite it when a new one is given.
        intent = declaredIntent(invocation).orEmpty()
        sessionId = "ctl_" + UUID.randomUUID().toString().replace("-", "")
        // Example: with leaseMs 30000 at elapsed 1000, deadline becomes 31000.
        owner = requester; deadline = elapsed() + lease; accepting = true
        mode = "waiting"; reason = ""; save(); status(requester, sessionId.orEmpty())
      }
      "renew" -> {
        requireSession(requester, requestedSession)
        deadline = elapsed() + lease(args)
        declaredIntent(invocation)?.let { intent = it }
        save(); status(requester, requestedSession)
      }
      "end" -> {
        // The token must match exactly, and a blank token is refused even when sessionId is null.
        if (requester != owner || requestedSession != sessionId || requestedSession.isBlank()) {
          denied("The screen control token does not belong to this actor.")
        }
        // Ending a session that is no longer accepting only reports status.
        if (accepting) release("model")
        status(requester, requestedSession)
      }
      else -> throw CapabilityException("invalid_request", "Unsupported screen control action.", retryable = false)
    }
  }

  @Synchronized
  fun acquire(invocation: JSONObject): Operation {
    expire()
    val requester = ownerOf(invocation)
    // The token travels in invocation metadata rather than args.
    requireSession(requester, invocation.optJSONObject("metadata")?.optString("controlSessionId").orEmpty())
    return Operation().also {
      operations += it; declaredIntent(invocation)?.let { next -> intent = next }; mode = "using"; save()
    }
  }

  @Synchronized
  fun noteIntent(invocation: JSONObject) {
    expire()
    // Mismatched actors or tokens are ignored silently rather than denied.
    if (!accepting || ownerOf(invocation) != owner ||
      invocation.optJSONObject("metadata")?.optString("controlSessionId") != sessionId
    ) return
    declaredIntent(invocation)?.let { intent = it; save() }
  }

  @Synchronized
  fun takeover() { paused = true; release("user") }

  @Synchronized
  fun resume() {
    if (operations.isNotEmpty()) conflict("Screen actions are still settling. Try again shortly.")
    // Clears the session completely, so the old token stops working even if lease time remained.
    paused = false; mode = "idle"; reason = ""; intent = ""; sessionId = null; owner = null; save()
  }

  @Synchronized fun interrupt(cause: String) {
    expire()
    if (!accepting && operations.isEmpty()) return
    accepting = false; mode = "interrupted"; reason = cause; save()
  }

  @Synchronized fun view(): JSONObject {
    expire()
    return JSONObject()
      .put("mode", mode).put("paused", paused).put("intent", intent).put("reason", reason)
      .put("remainingMs", if (accepting) (deadline - elapsed()).coerceAtLeast(0L) else 0L)
      .put("pendingActions", operations.size)
  }

  @Synchronized fun records(): JSONArray = JSONArray(history.toString())

  @Synchronized
  fun record(invocation: JSONObject, status: String) {
    // Keeps the newest 39 entries and appends one, capping history at 40. With 45 entries, the
    // oldest 6 are dropped.
    val copy = (0 until history.length()).map { history.getJSONObject(it) }.takeLast(39)
    repeat(history.length()) { history.remove(0) }
    copy.forEach { history.put(it) }
    history.put(
      JSONObject()
        .put("tool", invocation.getString("tool"))
        .put("intent", runCatching { declaredIntent(invocation) }.getOrNull().orEmpty())
        .put("status", status).put("at", wall()),
    )
    save()
  }

  private fun release(cause: String) {
    accepting = false; reason = cause
    // With actions still open the mode stays handing_back until the last Operation.close. An
    // interrupted mode is kept, though reason is replaced by cause.
    if (mode != "interrupted") mode = if (operations.isEmpty()) "released" else "handing_back"
    save()
  }

  private fun expire() {
    if (accepting && elapsed() >= deadline) {
      accepting = false; mode = "interrupted"; reason = "lease_expired"; save()
    }
  }

  private fun requireSession(requester: String, token: String) {
    if (!accepting || paused || token.isBlank() || token != sessionId || owner != requester) {
      denied("Begin screen.control first and pass its active controlSessionId on this action. User takeover requires local resume in ADC.")
    }
  }

  private fun status(requester: String, token: String): JSONObject {
    val value = view()
    // The token is echoed only to its owner presenting that same token.
    if (accepting && requester == owner && token == sessionId) value.put("controlSessionId", sessionId)
    return value
  }

  private fun lease(args: JSONObject): Long {
    // Defaults to 120000 ms. Values outside 10000 to 180000 throw, so 5000 or 200000 are rejected.
    val value = args.optLong("leaseMs", 120_000)
    if (value !in 10_000L..180_000L) {
      throw CapabilityException("invalid_request", "Screen control lease must be 10–180 seconds.", retryable = false)
    }
    return value
  }

  // Persists mode, paused, reason, intent and history but no token, deadline or pending count,
  // then notifies listeners.
  private fun save() { persist(viewWithoutExpiry().put("history", history)); changed() }

  private fun viewWithoutExpiry(): JSONObject = JSONObject()
    .put("mode", mode).put("paused", paused).put("reason", reason).put("intent", intent)

  private fun denied(message: String): Nothing =
    throw CapabilityException("denied", message, retryable = false)

  private fun conflict(message: String): Nothing =
    throw CapabilityException("conflict", message, retryable = false)
}
