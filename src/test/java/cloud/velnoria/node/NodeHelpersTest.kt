/*
 * Tests the node's concurrency and bookkeeping helpers against a hand-driven clock. SnapshotFence
 * is checked for content fingerprints, strict and stable marks, capacity eviction and expiry, and
 * the requireCurrent rules. ScreenFrameQueue is checked for keeping the newest frame, closing
 * every frame it drops, and stopping. DeadlineDns is checked for caching, per-lookup timeouts,
 * joining of concurrent lookups for one host, and its in-flight limit. The last test fixes the
 * NativeToolPolicy mapping and which CapabilityGroup is enabled by default.
 */
package cloud.velnoria.node

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Dns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeHelpersTest {
    /**
     * A clock read through lambdas by SnapshotFence and DeadlineDns, so tests move time by
     * assignment instead of sleeping.
     */
    private var now = 0L

    /**
     * Asserts a CapabilityException with code conflict.
     */
    private fun conflict(call: () -> Unit) = assertEquals("conflict", assertThrows(CapabilityException::class.java) { call() }.code)

    @Test
    fun snapshotTicketsFingerprintContentAndMarkStrictAndStable() {
        val fence = SnapshotFence({ now })
        val first = fence.record(JSONObject("""{"b":1,"a":{"y":[2,"z"],"x":null}}"""), 8, 100, 4, 4)
        val same = fence.record(JSONObject("""{"a":{"x":null,"y":[2,"z"]},"b":1}"""), 8, 100, 4, 4)
        // The fingerprint ignores key order, so both orderings of the same content match, and
        // looking up first's id gives a ticket equal to same.
        assertEquals(first.fingerprint, same.fingerprint)
        assertEquals(same, fence.lookup(first.id))
        assertFalse(first.strict)
        assertTrue(first.stable)
        // A record is stable only when its fourth and fifth arguments are equal.
        assertFalse(fence.record(JSONObject(), 8, 100, 4, 5).stable)
        // A record is marked strict when the content is truncated or holds a node flagged as a
        // password.
        assertTrue(fence.record(JSONObject().put("truncated", true), 8, 100, 4, 4).strict)
        assertTrue(fence.record(JSONObject().put("nodes", JSONArray().put(JSONObject().put("password", true))), 8, 100, 4, 4).strict)
    }

    @Test
    fun snapshotTicketsExpireAndAreEvicted() {
        // With capacity 2, the third record evicts the oldest; with a ttl of 1000, a ticket
        // recorded at 0 is already gone at 1000.
        val fence = SnapshotFence({ now }, capacity = 2, ttlMs = 1_000)
        val oldest = fence.record(JSONObject().put("n", 1), 8, 100, 1, 1)
        val kept = fence.record(JSONObject().put("n", 2), 8, 100, 1, 1)
        fence.record(JSONObject().put("n", 3), 8, 100, 1, 1)
        conflict { fence.lookup(oldest.id) }
        fence.lookup(kept.id)
        now = 1_000
        conflict { fence.lookup(kept.id) }
    }

    @Test
    fun requireCurrentConflictsUnlessTheScreenIsUnchanged() {
        val fence = SnapshotFence({ now })
        val content = JSONObject().put("n", 1)
        val reference = fence.record(content, 8, 100, 1, 1)
        // Changing the fourth and fifth arguments together passes only when semantic is true;
        // content, the third argument, a fifth argument unequal to the fourth, or strict content
        // each cause a conflict.
        fence.requireCurrent(reference, fence.record(content, 8, 100, 1, 1), semantic = false)
        fence.requireCurrent(reference, fence.record(content, 8, 100, 2, 2), semantic = true)
        conflict { fence.requireCurrent(reference, fence.record(content, 8, 100, 2, 2), semantic = false) }
        conflict { fence.requireCurrent(reference, fence.record(JSONObject().put("n", 2), 8, 100, 1, 1), semantic = true) }
        conflict { fence.requireCurrent(reference, fence.record(content, 9, 100, 1, 1), semantic = true) }
        conflict { fence.requireCurrent(reference, fence.record(content, 8, 100, 1, 2), semantic = true) }
        val strict = JSONObject().put("truncated", true)
        conflict { fence.requireCurrent(fence.record(strict, 8, 100, 1, 1), fence.record(strict, 8, 100, 2, 2), semantic = true) }
    }

    /**
     * Records whether the queue closed it, so the tests can see which frames were dropped.
     */
    private class Frame(val at: Long) : AutoCloseable {
        var closed = false
        override fun close() { closed = true }
    }

    @Test
    fun frameQueueKeepsTheNewestFrame() {
        // Frames are ordered by their at value; offering a new frame closes the one still held.
        val queue = ScreenFrameQueue<Frame> { it.at }
        val replaced = Frame(1).also(queue::offer)
        val newest = Frame(2).also(queue::offer)
        assertTrue(replaced.closed)
        assertSame(newest, queue.take(2, 0) { false })
        assertFalse(newest.closed)
        val stale = Frame(3).also(queue::offer)
        // Frame 3 is older than the minimum of 5, so it is closed and take gives null once the
        // wait ends.
        assertNull(queue.take(5, 60) { false })
        assertTrue(stale.closed)
        // A cancel check that returns true ends the wait with code cancelled.
        assertEquals("cancelled", assertThrows(CapabilityException::class.java) { queue.take(0, 60) { true } }.code)
        val held = Frame(6).also(queue::offer)
        queue.stop()
        assertTrue(held.closed)
        assertEquals("denied", assertThrows(CapabilityException::class.java) { queue.take(0, 60) { false } }.code)
        // stop closes the held frame, later takes fail with denied, and frames offered afterwards
        // are closed at once.
        assertTrue(Frame(7).also(queue::offer).closed)
    }

    private fun dns(answer: (String) -> List<InetAddress>) = object : Dns {
        override fun lookup(hostname: String) = answer(hostname)
    }

    private val loopback = listOf(InetAddress.getByAddress("localhost", byteArrayOf(127, 0, 0, 1)), InetAddress.getByName("::1"))

    @Test
    fun dnsCachesCopiesUntilExpiryAndRejectsEmptyAnswers() {
        val calls = AtomicInteger()
        DeadlineDns(dns { host -> calls.incrementAndGet(); if (host == "empty") emptyList() else loopback }, cacheMs = 1_000, now = { now }).use { dns ->
            (dns.lookup("adc") as MutableList).clear()
            assertEquals(loopback, dns.lookup("adc"))
            assertEquals(1, calls.get())
            // At 1000 the 1000 ms cache has expired, so the next lookup calls the delegate again.
            now = 1_000
            dns.lookup("adc")
            assertEquals(2, calls.get())
            assertThrows(UnknownHostException::class.java) { dns.lookup("empty") }
            assertThrows(UnknownHostException::class.java) { dns.lookup("empty") }
            // Empty answers throw UnknownHostException and are not cached, so each of the two
            // attempts calls the delegate.
            assertEquals(4, calls.get())
        }
    }

    @Test
    fun dnsBoundsEachLookupJoinsConcurrentOnesAndLimitsCapacity() {
        val release = CountDownLatch(1)
        val calls = AtomicInteger()
        val blocking = dns { calls.incrementAndGet(); release.await(); loopback }
        // With a 50 ms timeout, the blocked lookup gives up with UnknownHostException; release
        // then frees the blocked delegate thread.
        DeadlineDns(blocking, timeoutMs = 50).use { dns -> assertThrows(UnknownHostException::class.java) { dns.lookup("slow") } }
        release.countDown()
        val gate = CountDownLatch(1)
        calls.set(0)
        DeadlineDns(dns { calls.incrementAndGet(); gate.await(); loopback }, timeoutMs = 5_000).use { dns ->
            val results = mutableListOf<List<InetAddress>>()
            // The two lookups for a share one delegate call, so five lookups need four calls.
            val hosts = listOf("a", "a", "b", "c", "d")
            val threads = hosts.map { host -> Thread { dns.lookup(host).let { synchronized(results) { results += it } } }.apply { start() } }
            // Waits until every thread is parked in a timed wait inside lookup.
            while (threads.any { it.state != Thread.State.TIMED_WAITING }) Thread.sleep(5)
            // With four distinct hosts in flight, a lookup for e is refused at once.
            assertThrows(UnknownHostException::class.java) { dns.lookup("e") }
            gate.countDown()
            threads.forEach { it.join() }
            // Both lookups for a, and all the others, receive the full loopback answer.
            assertEquals(List(5) { loopback }, results)
            assertEquals(4, calls.get())
        }
    }

    @Test
    fun toolPolicyGroupsEachListedTool() {
        val groups = mapOf(
            "audio.status" to CapabilityGroup.DEVICE_STATUS, "device.info.get" to CapabilityGroup.DEVICE_STATUS,
            "device.storage.get" to CapabilityGroup.DEVICE_STATUS, "display.status" to CapabilityGroup.DEVICE_STATUS,
            "device.vibrate" to CapabilityGroup.VIBRATION, "flashlight.set" to CapabilityGroup.FLASHLIGHT,
            "flashlight.status" to CapabilityGroup.FLASHLIGHT, "app.open" to CapabilityGroup.APP_LAUNCH,
            "audio.volume.set" to CapabilityGroup.AUDIO_CONTROL,
        )
        // Each listed tool maps to its group, an unlisted tool such as ui.action throws, and only
        // DEVICE_STATUS is enabled by default.
        assertEquals(groups, groups.keys.associateWith(NativeToolPolicy::group))
        assertThrows(IllegalArgumentException::class.java) { NativeToolPolicy.group("ui.action") }
        assertEquals(listOf(CapabilityGroup.DEVICE_STATUS), CapabilityGroup.values().filter { it.defaultEnabled })
    }
}
