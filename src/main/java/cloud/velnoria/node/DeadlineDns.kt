/*
 * Resolves host names through a delegate while capping each caller's wait, and caches successful
 * answers for a fixed time. Concurrent callers asking for one host share a single future. Two
 * daemon worker threads and a two-slot queue run the lookups, and when both are full a new host
 * fails at once. One lock guards both maps.
 */
package cloud.velnoria.node

import java.io.Closeable
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import okhttp3.Dns

/**
 * timeoutMs bounds each caller's wait, not the lookup itself, and now is a parameter so expiry can
 * be driven without real time passing.
 */
internal class DeadlineDns(
    private val delegate: Dns = Dns.SYSTEM,
    private val timeoutMs: Long = 3_000L,
    private val cacheMs: Long = 60_000L,
    private val now: () -> Long = System::currentTimeMillis
) : Dns, Closeable {
    private data class Cached(val addresses: List<InetAddress>, val expiresAt: Long)

    private val lock = Any()
    private val cache = linkedMapOf<String, Cached>()
    /**
     * Entries are removed only together with their own future, so an older lookup never drops a
     * newer one for the same host.
     */
    private val pending = linkedMapOf<String, CompletableFuture<List<InetAddress>>>()
    /**
     * At most two lookups run and two wait, so a fifth concurrent new host is rejected.
     */
    private val workers = ThreadPoolExecutor(
        2,
        2,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(2),
        ThreadFactory { runnable ->
            Thread(runnable, "adc-dns").apply { isDaemon = true }
        }
    ).apply { allowCoreThreadTimeOut(true) }

    override fun lookup(hostname: String): List<InetAddress> {
        val future = synchronized(lock) {
            cache[hostname]?.let {
                if (now() < it.expiresAt) return it.addresses.toList()
                cache.remove(hostname)
            }
            // Join an in-flight lookup for the same host or start a new one.
            pending[hostname] ?: CompletableFuture<List<InetAddress>>().also { created ->
                pending[hostname] = created
                try {
                    workers.execute {
                        try {
                            val addresses = delegate.lookup(hostname).toList()
                            // An empty answer is treated as a failure, so it is never cached.
                            if (addresses.isEmpty()) throw UnknownHostException("Empty DNS response")
                            synchronized(lock) {
                                // Evict the oldest entry once the cache is full.
                                if (cache.size >= 32) cache.remove(cache.keys.first())
                                cache[hostname] = Cached(addresses, now() + cacheMs)
                                pending.remove(hostname, created)
                            }
                            created.complete(addresses)
                        } catch (exc: Exception) {
                            synchronized(lock) { pending.remove(hostname, created) }
                            created.completeExceptionally(exc)
                        }
                    }
                } catch (e: RejectedExecutionException) {
                    // This runs while the lock is still held, so no other caller has joined this
                    // future yet.
                    pending.remove(hostname, created)
                    created.completeExceptionally(UnknownHostException("DNS resolver capacity exhausted"))
                }
            }
        }
        return try {
            // On timeout the lookup keeps running and may still fill the cache for later callers.
            future.get(timeoutMs, TimeUnit.MILLISECONDS).toList()
        } catch (e: TimeoutException) {
            throw UnknownHostException("DNS lookup budget exceeded")
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw UnknownHostException("DNS lookup interrupted")
        } catch (e: ExecutionException) {
            throw UnknownHostException("DNS lookup failed")
        }
    }

    override fun close() {
        workers.shutdownNow()
    }

    companion object {
        /**
         * A shared instance with a 3 s wait budget and a 60 s cache.
         */
        val SHARED = DeadlineDns()
    }
}
