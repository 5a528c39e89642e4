/*
 * Exercises ScreenControl under Robolectric: sessions begun, used and ended through execute,
 * operations acquired and closed, user takeover and resume, lease limits, owner checks, intent
 * validation, a bounded action history and the notification helper. Most tests drive a private
 * instance whose two clocks both read the mutable now, so moving now ages leases and stamps
 * records without waiting. One test uses the process-wide instance from ScreenControl.get and
 * clears it by reflection before and after, so that it starts fresh and leaves nothing behind.
 * Small helpers build the caller and request JSON, and refusals are checked by the code carried on
 * CapabilityException.
 */
package cloud.velnoria.node

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenControlTest {
    /**
     * Fake time in milliseconds that tests move by hand; for example, adding 120_000 reaches the
     * end of a default lease.
     */
    private var now = 0L
    /**
     * JUnit 4 makes a new test object for each test method, so each test gets a fresh instance,
     * with both elapsed and wall reading now.
     */
    private val control = ScreenControl(elapsed = { now }, wall = { now })

    /**
     * Builds the caller JSON that ownership is judged on: account, actor type and id (always agent
     * here), and metadata carrying the session id and intent. org.json drops a key put with a null
     * value, so the defaults leave those keys out.
     */
    private fun invocation(session: String? = null, account: String = "acc", actor: String = "agent-1", intent: String? = null) =
        JSONObject().put("accountId", account).put("tool", "ui.action").put("actor", JSONObject().put("type", "agent").put("id", actor))
            .put("metadata", JSONObject().put("controlSessionId", session).put("intent", intent))

    /**
     * A null session or lease leaves that key out of the request, so a begin without a lease gets
     * the default that leaseBoundsAndExpiry shows to be 120_000 ms.
     */
    private fun ScreenControl.run(action: String, session: String? = null, lease: Long? = null, caller: JSONObject = invocation()) =
        execute(caller, JSONObject().put("action", action).put("controlSessionId", session).put("leaseMs", lease))

    /**
     * Returns the new session id, which later calls must pass in the caller's metadata to act as
     * its owner.
     */
    private fun ScreenControl.begin() = run("begin").getString("controlSessionId")

    private fun mode() = control.view().getString("mode")

    /**
     * Fails unless call throws CapabilityException carrying exactly this code; any other
     * exception, or no exception, fails the test.
     */
    private fun refusal(code: String, call: () -> Unit) = assertEquals(code, assertThrows(CapabilityException::class.java) { call() }.code)

    @Test
    fun sessionThroughTheSharedInstancePersistsBroadcastsAndIsInterruptedByARestart() {
        val app = RuntimeEnvironment.getApplication()
        // Clears the static instance so that get builds a new one here, rather than reusing one
        // left by another test.
        resetScreenControl()
        val changes = mutableListOf<Intent>()
        // Broadcasts reach this receiver through the main looper, so the list is only checked
        // after the looper is idled.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { changes += intent }
        }, IntentFilter(ScreenControl.ACTION_CHANGED), Context.RECEIVER_NOT_EXPORTED)
        val shared = ScreenControl.get(app)
        val session = shared.begin()
        val operation = shared.acquire(invocation(session))
        // With the first lambda returning false, guard runs the block and returns its result, 7.
        assertEquals(7, operation.guard({ false }) { 7 })
        operation.close()
        // Closing the operation leaves the session live in waiting rather than ending it.
        assertEquals("waiting", shared.view().getString("mode"))
        shared.run("end", session)
        // After end, the handle that is still held refuses guarded work with cancelled, even
        // though its first lambda still returns false.
        refusal("cancelled") { operation.guard({ false }) {} }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(changes.isNotEmpty())
        // The ended session is persisted as JSON under key state in the adc_screen_control
        // preferences, with mode released.
        val stored = JSONObject(app.getSharedPreferences("adc_screen_control", Context.MODE_PRIVATE).getString("state", null)!!)
        assertEquals("released", stored.getString("mode"))
        // A session left open across a reset comes back from the new instance as interrupted, with
        // reason restart, read from the stored state.
        shared.begin()
        resetScreenControl()
        val restarted = ScreenControl.get(app).view()
        assertEquals(listOf("interrupted", "restart"), listOf(restarted.getString("mode"), restarted.getString("reason")))
        resetScreenControl()
    }

    @Test
    fun leaseBoundsAndExpiry() {
        // Leases just under 10_000 or just over 180_000 are refused.
        refusal("invalid_request") { control.run("begin", lease = 9_999) }
        refusal("invalid_request") { control.run("begin", lease = 180_001) }
        assertEquals(120_000L, control.run("begin").getLong("remainingMs"))
        // Moving exactly the default 120_000 ms forward already counts as expired; view reports it
        // without any call to end.
        now += 120_000
        assertEquals("lease_expired", control.view().getString("reason"))
        assertEquals("interrupted", mode())
        // An expired session does not block a new begin, which here takes the 10_000 minimum.
        assertEquals(10_000L, control.run("begin", lease = 10_000).getLong("remainingMs"))
    }

    @Test
    fun otherOwnersAreDeniedAndNeverSeeTheSession() {
        val session = control.begin()
        // Each caller differs from the owner in one field only (account, actor id, or actor type
        // user), yet passes the right session id.
        for (other in listOf(invocation(session, account = "other"), invocation(session, actor = "agent-2"),
            invocation(session).apply { getJSONObject("actor").put("type", "user") })) {
            // Status does not refuse a non-owner; it answers without the session id, so the
            // session stays hidden.
            assertFalse(control.run("status", session, caller = other).has("controlSessionId"))
            refusal("denied") { control.acquire(other) }
            refusal("denied") { control.run("end", session, caller = other) }
        }
        // The owner still sees the same session, so the denied calls neither ended nor replaced
        // it.
        assertEquals(session, control.run("status", session).getString("controlSessionId"))
    }

    @Test
    fun takeoverPausesAndHandsBack() {
        val session = control.begin()
        val operation = control.acquire(invocation(session))
        // A second begin while a session is live is refused with conflict.
        refusal("conflict") { control.run("begin") }
        // Takeover with an operation still open goes to handing_back and pauses. While paused,
        // begin is denied, and resume is a conflict until the operation closes.
        control.takeover()
        assertEquals("handing_back", mode())
        assertTrue(control.view().getBoolean("paused"))
        refusal("denied") { control.run("begin") }
        refusal("conflict") { control.resume() }
        // Closing the last open operation completes the hand-back as released, and only after that
        // does resume return to idle.
        operation.close()
        assertEquals("released", mode())
        control.resume()
        assertEquals("idle", mode())
        control.begin()
        // With no operation open, takeover goes straight to released and skips handing_back.
        control.takeover()
        assertEquals("released", mode())
    }

    @Test
    fun uncertainCloseInterrupts() {
        val session = control.begin()
        // Closing with uncertain = true interrupts the session with reason unknown_outcome,
        // instead of leaving it waiting as a plain close does.
        control.acquire(invocation(session)).close(uncertain = true)
        assertEquals(listOf("interrupted", "unknown_outcome"), listOf(mode(), control.view().getString("reason")))
    }

    @Test
    fun intentRulesAndHistory() {
        // A missing intent gives null, and a present one is returned trimmed.
        assertNull(ScreenControl.declaredIntent(JSONObject()))
        assertEquals("Open settings", ScreenControl.declaredIntent(invocation(intent = " Open settings ")))
        // Refused inputs: blank after trimming, 161 characters, a line break, and the DEL control
        // character.
        for (bad in listOf(" ", "x".repeat(161), "two\nlines", "bell\u007f")) {
            refusal("invalid_request") { ScreenControl.declaredIntent(invocation(intent = bad)) }
        }
        // Records are stamped 0 through 44. Only the newest 40 are kept, oldest first, so the
        // first one left is stamped 5 (45 − 40).
        repeat(45) { now = it.toLong(); control.record(invocation(), "ok") }
        val records = control.records()
        assertEquals(40, records.length())
        assertEquals(5L, records.getJSONObject(0).getLong("at"))
    }

    @Test
    fun notificationIsActiveWhileLiveAndStaysAsBuiltOnSdk35() {
        // Active for the three live modes and inactive for released; interrupted counts as active
        // here because pendingActions is 1.
        for (mode in listOf("using", "waiting", "handing_back")) assertTrue(ScreenControlNotifications.active(JSONObject().put("mode", mode)))
        assertFalse(ScreenControlNotifications.active(JSONObject().put("mode", "released")))
        assertTrue(ScreenControlNotifications.active(JSONObject().put("mode", "interrupted").put("pendingActions", 1)))
        val app = RuntimeEnvironment.getApplication()
        val notification = Notification.Builder(app, "screen").build()
        // promote hands back the very same Notification object, and isPromoted then reports false.
        assertSame(notification, ScreenControlNotifications.promote(app, notification, JSONObject().put("mode", "using")))
        assertFalse(ScreenControlNotifications.isPromoted(app))
    }
}

/** ScreenControl.get keeps one instance for the process; a test starts a new process by clearing it. */
internal fun resetScreenControl() {
    // Writes null into the private static field instance by reflection. If that field is renamed,
    // this fails at run time with NoSuchFieldException, not at compile time.
    ScreenControl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
