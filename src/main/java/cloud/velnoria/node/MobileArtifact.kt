/*
 * Holds one binary output with its identifier, content type and hash.
 */
package cloud.velnoria.node

internal data class MobileArtifact(
    val artifactId: String,
    val contentType: String,
    val sha256: String,
    val data: ByteArray
)
