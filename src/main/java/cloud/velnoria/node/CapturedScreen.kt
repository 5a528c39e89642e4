/*
 * Holds one encoded screen frame with its size, hash and timing figures.
 */
package cloud.velnoria.node

internal data class CapturedScreen(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val sha256: String,
    val frameWaitMs: Long,
    val encodeMs: Long,
    val recoveryCount: Int = 0
)
