package cloud.velnoria.node

import java.util.concurrent.TimeUnit

/**
 * Holds only the newest frame. Replaced or rejected frames are closed here, so callers own only
 * what take returns.
 */
internal class ScreenFrameQueue<T : AutoCloseable>(
    private val timestamp: (T) -> Long,
) {
    private val monitor = Object()
    private var latest: T? = null
    private var stopped = false

    fun offer(frame: T) {
        synchronized(monitor) {
            if (stopped) {
                frame.close()
                return
            }
            latest?.close()
            latest = frame
            monitor.notifyAll()
        }
    }

    fun take(freshAfter: Long, timeoutMs: Long, cancelled: () -> Boolean): T? {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        synchronized(monitor) {
            while (true) {
                if (cancelled()) throw CapabilityException("cancelled", "Invocation was cancelled.", false)
                if (stopped) {
                    throw CapabilityException(
                        "denied",
                        "Screen capture stopped. Allow screen capture in ADC again.",
                        false
                    )
                }
                latest?.let { frame ->
                    latest = null
                    // An older frame is closed and dropped, and the wait goes on for a newer one.
                    if (timestamp(frame) >= freshAfter) return frame
                    frame.close()
                }
                val remaining = deadline - System.nanoTime()
                // Null means timeout. Stop or cancellation throws instead.
                if (remaining <= 0) return null
                // Wake up at least every 50 ms to re-check cancellation.
                TimeUnit.NANOSECONDS.timedWait(monitor, minOf(remaining, TimeUnit.MILLISECONDS.toNanos(50)))
            }
        }
    }

    fun stop() {
        synchronized(monitor) {
            // After this, offer closes incoming frames and take always throws.
            stopped = true
            latest?.close()
            latest = null
            monitor.notifyAll()
        }
    }
}
