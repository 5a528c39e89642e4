package cloud.velnoria.node

import java.net.URI
import java.time.Instant

/**
 * One verified entry of the release manifest, as parseManifest builds it.
 */
data class AndroidRelease(
  val versionName: String,
  val versionCode: Long,
  val minSdk: Int,
  val publishedAt: Instant,
  val required: Boolean,
  val releaseNotes: Map<String, String>,
  val packageName: String,
  val apkUrl: URI,
  val apkSha256: String,
  val apkBytes: Long,
  val signingCertificateSha256: String,
)
