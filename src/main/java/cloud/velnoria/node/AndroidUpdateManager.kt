/*
 * Checks a control-plane origin for a newer Android build of this app, downloads and verifies its
 * APK, and hands the verified file to the system installer. check turns the origin into a fixed
 * manifest URL, reads the JSON with a size cap and parses it into an AndroidRelease through strict
 * field validation. downloadAndVerify re-checks that release against the installed app, streams
 * the APK into a cache directory while hashing it, and then compares its size, SHA-256, package
 * metadata and signing certificate before renaming the partial file. The expected call order is
 * check, downloadAndVerify, then launchInstaller, with installPermissionIntent used first when
 * canRequestPackageInstalls is false. Every download clears earlier .apk and .part files from the
 * shared cache directory.
 */
package cloud.velnoria.node

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

class AndroidUpdateManager(private val context: Context) {
  private val packageManager = context.packageManager

  @Throws(Exception::class)
  fun currentVersion(): Pair<String, Long> {
    // Flag 0 requests no extra package data; a missing versionName becomes "unknown", and the code
    // goes through the helper that widens pre-P int codes to Long.
    val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
    return (packageInfo.versionName ?: "unknown") to packageInfo.versionCode()
  }

  @Throws(AndroidUpdateException::class)
  fun check(controlPlaneUrl: String): AndroidRelease? {
    // Rejects a bad origin with AndroidUpdateException before any network traffic.
    val manifestUri = manifestUri(controlPlaneUrl)
    val connection = open(manifestUri)
    try {
      // A 404 means no manifest is published and yields null. A returned release is not compared
      // with the installed version here; downloadAndVerify does that.
      return when (val code = connection.responseCode) {
        HttpURLConnection.HTTP_OK ->
          parseManifest(connection.readBounded(MAX_MANIFEST_BYTES), manifestUri)
        HttpURLConnection.HTTP_NOT_FOUND -> null
        else -> throw AndroidUpdateException("Update server returned HTTP $code.")
      }
    } finally {
      // Runs on every path, including parse failures, so the connection is always released.
      connection.disconnect()
    }
  }

  @Throws(Exception::class)
  fun downloadAndVerify(release: AndroidRelease): File {
    // Fails before any file is touched when the release is not newer, needs a higher SDK or names
    // another package.
    requireCompatibleRelease(release)
    val directory = File(context.cacheDir, UPDATE_DIRECTORY).apply { mkdirs() }
    check(directory.isDirectory) { "Unable to create the update directory." }
    // Only one update is kept on disk, so a File returned by an earlier call is deleted here.
    directory.listFiles()?.forEach { candidate ->
      if (candidate.name.endsWith(".apk") || candidate.name.endsWith(".part")) {
        candidate.delete()
      }
    }
    // parseManifest already forced this name to match APK_FILE_PATTERN, so it holds no slash and
    // ends in .apk.
    val fileName = release.apkUrl.path.substringAfterLast('/')
    val temporary = File(directory, "$fileName.part")
    val finished = File(directory, fileName)
    val connection = open(release.apkUrl)
    try {
      val status = connection.responseCode
      if (status != HttpURLConnection.HTTP_OK) {
        throw AndroidUpdateException("APK download returned HTTP $status.")
      }
      // This is -1 when the server sends no length, which passes; the streaming loop still
      // enforces both limits. Example: a manifest size of 1000 with a header of 1200 fails before
      // reading.
      val reportedLength = connection.contentLengthLong
      if (reportedLength > MAX_APK_BYTES || reportedLength > release.apkBytes) {
        throw AndroidUpdateException("APK download is larger than the release manifest.")
      }

      val digest = MessageDigest.getInstance("SHA-256")
      var bytesWritten = 0L
      DigestInputStream(connection.inputStream, digest).use { input ->
        FileOutputStream(temporary).use { output ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            bytesWritten += read
            // Checked before writing, so the partial file never grows past either limit.
            if (bytesWritten > release.apkBytes || bytesWritten > MAX_APK_BYTES) {
              throw AndroidUpdateException("APK download is larger than the release manifest.")
            }
            output.write(buffer, 0, read)
          }
          // Forces the bytes to storage before the size and hash checks and the rename.
          output.fd.sync()
        }
      }

      // Oversized bodies already failed in the loop, so this catches truncation: an expected 1000
      // with 999 received throws.
      if (bytesWritten != release.apkBytes) {
        throw AndroidUpdateException(
          "APK size mismatch: expected ${release.apkBytes} bytes, received $bytesWritten."
        )
      }
      // DigestInputStream updated the digest on every read, so it covers exactly the written
      // bytes; the lowercase hex matches the lowercased manifest value.
      if (digest.digest().toHex() != release.apkSha256) {
        throw AndroidUpdateException("APK SHA-256 verification failed.")
      }
      // Runs on the .part file, so the final name only ever appears after every check has passed.
      verifyPackage(temporary, release)
      if (!temporary.renameTo(finished)) {
        throw AndroidUpdateException("Unable to finalize the verified APK.")
      }
      return finished
    } catch (exception: Exception) {
      temporary.delete()
      finished.delete()
      throw exception
    } finally {
      connection.disconnect()
    }
  }

  /**
   * True only once the user has let this app install packages from unknown sources.
   */
  fun canRequestPackageInstalls(): Boolean = packageManager.canRequestPackageInstalls()

  /**
   * Opens the unknown-sources settings page for this package; the caller launches it when
   * canRequestPackageInstalls is false.
   */
  fun installPermissionIntent(): Intent {
    return Intent(
      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
      Uri.parse("package:${context.packageName}")
    )
  }

  fun launchInstaller(apk: File) {
    // Callers catch this exception and send the user to installPermissionIntent.
    if (!canRequestPackageInstalls()) throw InstallPermissionRequiredException()
    // FileProvider needs a provider registered under this authority whose paths cover the cache
    // update directory.
    val apkUri = FileProvider.getUriForFile(
      context,
      "${context.packageName}.updates",
      apk
    )
    // The read grant lets the installer open the content URI.
    context.startActivity(
      Intent(Intent.ACTION_VIEW)
        .setDataAndType(apkUri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
  }

  /**
   * Version code is checked first, then SDK level, then package name; the first failing check sets
   * the message.
   */
  private fun requireCompatibleRelease(release: AndroidRelease) {
    val (_, installedVersionCode) = currentVersion()
    if (!isUpdateAvailable(installedVersionCode, release.versionCode)) {
      throw AndroidUpdateException("The selected release is not newer than this App.")
    }
    if (release.minSdk > Build.VERSION.SDK_INT) {
      throw AndroidUpdateException("Android ${release.minSdk} or later is required for this update.")
    }
    if (release.packageName != context.packageName) {
      throw AndroidUpdateException("The release package name does not match this App.")
    }
  }

  private fun verifyPackage(apk: File, release: AndroidRelease) {
    // On P and newer the signing-certificate API also exposes rotation history.
    val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }
    // Parses the archive without installing it; null means Android could not read it.
    val packageInfo = packageManager.getPackageArchiveInfo(apk.absolutePath, signatureFlag)
      ?: throw AndroidUpdateException("Android could not read the downloaded APK.")
    if (packageInfo.packageName != release.packageName) {
      throw AndroidUpdateException("Downloaded APK package name does not match the manifest.")
    }
    if (packageInfo.versionCode() != release.versionCode) {
      throw AndroidUpdateException("Downloaded APK version code does not match the manifest.")
    }
    if (packageInfo.versionName != release.versionName) {
      throw AndroidUpdateException("Downloaded APK version name does not match the manifest.")
    }

    // The installed app is read with the same flag so both sets of certificate digests are
    // comparable.
    val installed = packageManager.getPackageInfo(context.packageName, signatureFlag)
    val packageSigners = packageInfo.signingCertificateDigests(includeHistory = false)
    val installedSigners = installed.signingCertificateDigests(includeHistory = true)
    // The manifest certificate must be a current signer of the download and also a current or past
    // signer of the installed app.
    if (release.signingCertificateSha256 !in packageSigners) {
      throw AndroidUpdateException("Downloaded APK signing certificate is not trusted.")
    }
    if (release.signingCertificateSha256 !in installedSigners) {
      throw AndroidUpdateException("Update certificate does not match the currently installed App.")
    }
  }

  private fun PackageInfo.signingCertificateDigests(includeHistory: Boolean): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = signingInfo
        ?: throw AndroidUpdateException("APK signing information is missing.")
      // History is only available with a single signer; with several signers the current set is
      // used.
      if (includeHistory && !signingInfo.hasMultipleSigners()) {
        signingInfo.signingCertificateHistory
      } else {
        signingInfo.apkContentsSigners
      }
    } else {
      @Suppress("DEPRECATION")
      signatures ?: throw AndroidUpdateException("APK signing information is missing.")
    }
    // Each certificate's bytes are hashed to lowercase hex, the same form parseManifest produces
    // after stripping colons.
    return signatures
      .map { signature -> MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex() }
      .toSet()
  }

  private fun open(uri: URI): HttpURLConnection {
    // Redirects are off, so a 3xx response reaches callers as a non-200 status and is rejected.
    return (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      instanceFollowRedirects = false
      connectTimeout = CONNECT_TIMEOUT_MS
      readTimeout = READ_TIMEOUT_MS
      setRequestProperty("accept", "application/json, application/vnd.android.package-archive")
      // currentVersion runs on each open to build this header.
      setRequestProperty("user-agent", "ADC-Mobile-Node/${currentVersion().first}")
    }
  }

  companion object {
    private const val UPDATE_DIRECTORY = "verified-updates"
    /**
     * 250 MiB, which is 262,144,000 bytes; this also caps the manifest's bytes field.
     */
    private const val MAX_APK_BYTES = 250L * 1024L * 1024L
    /**
     * 256 KiB, which is 262,144 bytes.
     */
    private const val MAX_MANIFEST_BYTES = 256L * 1024L
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 120_000

    /**
     * Two to four dot-separated numbers plus an optional -/+ suffix: "1.4.2-beta.1" matches, "1"
     * does not.
     */
    private val VERSION_NAME_PATTERN = Regex(
      "^[0-9]+(?:\\.[0-9]+){1,3}(?:[-+][0-9A-Za-z.-]+)?$"
    )
    private val SHA256_PATTERN = Regex("^[a-f0-9]{64}$")
    /**
     * The name must end in a hyphen, 16 lowercase hex digits and .apk.
     */
    private val APK_FILE_PATTERN = Regex(
      "^adc-mobile-node-[0-9A-Za-z._+-]+-[a-f0-9]{16}\\.apk$"
    )

    internal fun manifestUri(controlPlaneUrl: String): URI {
      val controlPlane = try {
        URI(controlPlaneUrl.trim())
      } catch (_: Exception) {
        throw AndroidUpdateException("ADC URL is invalid.")
      }
      // Plain http is accepted only for loopback hosts; IPv6 hosts appear bracketed from URI, so
      // both forms are listed.
      val loopback = controlPlane.scheme == "http" &&
        controlPlane.host in setOf("localhost", "127.0.0.1", "[::1]", "::1")
      if ((controlPlane.scheme != "https" && !loopback) ||
        controlPlane.host.isNullOrBlank() ||
        controlPlane.userInfo != null ||
        controlPlane.rawQuery != null ||
        controlPlane.rawFragment != null ||
        controlPlane.path.isNotEmpty() && controlPlane.path != "/"
      ) {
        throw AndroidUpdateException("ADC URL must be an HTTPS origin without credentials, path, query or fragment.")
      }
      // Rebuilt from scheme, host and port only; a port of -1 stays implicit.
      return URI(
        controlPlane.scheme,
        null,
        controlPlane.host,
        controlPlane.port,
        "/downloads/android/manifest.json",
        null,
        null
      )
    }

    internal fun parseManifest(body: String, manifestUrl: URI): AndroidRelease {
      val value = try {
        JSONObject(body)
      } catch (_: Exception) {
        throw AndroidUpdateException("Android release manifest is not valid JSON.")
      }
      // The field must be a number whose integer value is 1.
      if ((value.opt("schemaVersion") as? Number)?.toInt() != 1) {
        throw AndroidUpdateException("Android release manifest version is unsupported.")
      }
      val versionName = value.requiredString("versionName")
      if (!versionName.matches(VERSION_NAME_PATTERN)) {
        throw AndroidUpdateException("Android release version name is invalid.")
      }
      val versionCode = value.requiredLong("versionCode", 1L, Long.MAX_VALUE)
      // The versionCode must be at least 1 and minSdk must lie between 21 and 10,000.
      val minSdk = value.requiredLong("minSdk", 21L, 10_000L).toInt()
      val publishedAt = try {
        Instant.parse(value.requiredString("publishedAt"))
      } catch (_: Exception) {
        throw AndroidUpdateException("Android release timestamp is invalid.")
      }
      val notesObject = value.optJSONObject("releaseNotes")
        ?: throw AndroidUpdateException("Android release notes are missing.")
      // Each note must be a string that is non-blank after trimming and at most 20,000 characters;
      // zh-CN and en are both required.
      val notes = buildMap {
        notesObject.keys().asSequence().forEach { key ->
          val note = notesObject.opt(key) as? String
            ?: throw AndroidUpdateException("Android release notes are invalid.")
          val trimmed = note.trim()
          if (trimmed.isEmpty() || trimmed.length > 20_000) {
            throw AndroidUpdateException("Android release notes are invalid.")
          }
          put(key, trimmed)
        }
      }
      if (notes["zh-CN"].isNullOrBlank() || notes["en"].isNullOrBlank()) {
        throw AndroidUpdateException("Android release notes must include zh-CN and en.")
      }
      val apk = value.optJSONObject("apk")
        ?: throw AndroidUpdateException("Android release APK metadata is missing.")
      val apkUrl = try {
        // Relative URLs resolve against the manifest, so a bare file name lands under
        // /downloads/android/.
        manifestUrl.resolve(apk.requiredString("url"))
      } catch (_: Exception) {
        throw AndroidUpdateException("Android release APK URL is invalid.")
      }
      validateApkUri(apkUrl, manifestUrl)
      val apkSha256 = apk.requiredString("sha256").lowercase()
      // Colon-separated fingerprints are accepted and normalized to plain lowercase hex.
      val signingSha256 = apk.requiredString("signingCertificateSha256")
        .replace(":", "")
        .lowercase()
      if (!apkSha256.matches(SHA256_PATTERN) || !signingSha256.matches(SHA256_PATTERN)) {
        throw AndroidUpdateException("Android release SHA-256 metadata is invalid.")
      }
      val apkBytes = apk.requiredLong("bytes", 1L, MAX_APK_BYTES)
      // packageName is only checked for being non-blank here; requireCompatibleRelease compares it
      // with this app, and required defaults to false.
      return AndroidRelease(
        versionName = versionName,
        versionCode = versionCode,
        minSdk = minSdk,
        publishedAt = publishedAt,
        required = value.optBoolean("required", false),
        releaseNotes = notes,
        packageName = value.requiredString("packageName"),
        apkUrl = apkUrl,
        apkSha256 = apkSha256,
        apkBytes = apkBytes,
        signingCertificateSha256 = signingSha256
      )
    }

    private fun validateApkUri(apkUrl: URI, manifestUrl: URI) {
      val sameOrigin = apkUrl.scheme == manifestUrl.scheme &&
        apkUrl.host == manifestUrl.host &&
        apkUrl.effectivePort() == manifestUrl.effectivePort()
      val fileName = apkUrl.path.substringAfterLast('/')
      if (!sameOrigin ||
        apkUrl.scheme !in setOf("https", "http") ||
        apkUrl.userInfo != null ||
        apkUrl.rawQuery != null ||
        apkUrl.rawFragment != null ||
        !apkUrl.path.startsWith("/downloads/android/") ||
        !fileName.matches(APK_FILE_PATTERN)
      ) {
        throw AndroidUpdateException("Android release APK URL must be an approved same-origin download.")
      }
    }

    private fun URI.effectivePort(): Int = when {
      // A port of -1 means none was given, so the scheme default applies.
      port >= 0 -> port
      scheme == "https" -> 443
      else -> 80
    }

    private fun HttpURLConnection.readBounded(maximumBytes: Long): String {
      // Refuse the stream before allocating when the server advertises an
      // oversized body; the streaming guard below remains for chunked replies.
      if (contentLengthLong > maximumBytes) {
        throw AndroidUpdateException("Android release manifest is too large.")
      }
      val output = ByteArrayOutputStream()
      var total = 0L
      inputStream.use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          total += read
          if (total > maximumBytes) {
            throw AndroidUpdateException("Android release manifest is too large.")
          }
          output.write(buffer, 0, read)
        }
      }
      // Bytes are collected first and decoded as UTF-8 once, so no multi-byte character is split
      // across buffer reads.
      return output.toString(StandardCharsets.UTF_8.name())
    }

    private fun JSONObject.requiredString(name: String): String {
      // Non-string and blank values both count as missing; the returned value is trimmed.
      val value = opt(name) as? String
      if (value.isNullOrBlank()) {
        throw AndroidUpdateException("Android release field '$name' is missing.")
      }
      return value.trim()
    }

    private fun JSONObject.requiredLong(name: String, minimum: Long, maximum: Long): Long {
      val number = opt(name) as? Number
        ?: throw AndroidUpdateException("Android release field '$name' is invalid.")
      val long = number.toLong()
      // Rejects fractions: 2.5 becomes 2, and 2.0 differs from 2.5. Numeric strings such as "3"
      // are not a Number and also fail.
      if (number.toDouble() != long.toDouble()) {
        throw AndroidUpdateException("Android release field '$name' is invalid.")
      }
      if (long !in minimum..maximum) {
        throw AndroidUpdateException("Android release field '$name' is out of range.")
      }
      return long
    }

    private fun PackageInfo.versionCode(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      longVersionCode
    } else {
      @Suppress("DEPRECATION")
      versionCode.toLong()
    }

    /**
     * Strictly greater, so an equal version code means no update.
     */
    internal fun isUpdateAvailable(currentVersionCode: Long, latestVersionCode: Long): Boolean =
      latestVersionCode > currentVersionCode

    /**
     * Formatter adds 256 to a negative byte, so -1 becomes "ff" and each byte yields two lowercase
     * digits.
     */
    private fun ByteArray.toHex(): String = joinToString("") { byte -> "%02x".format(byte) }

    /**
     * Returns the same lowercase hex form used for the APK and certificate comparisons.
     */
    internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
      .digest(bytes)
      .toHex()
  }
}
