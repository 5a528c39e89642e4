/*
 * Tests AndroidUpdateManager under Robolectric, with this app installed at version code 1 and
 * signed by the trusted certificate. served publishes a manifest and APK bytes on an AdcStandIn,
 * has the shadow package manager describe the downloaded file, and returns what check parses. The
 * tests follow the real order: check the manifest, downloadAndVerify the APK, then
 * launchInstaller, or fall back to installPermissionIntent. Further tests cover the static
 * manifestUri, parseManifest and isUpdateAvailable rules on their own. manifest builds a valid
 * entry whose digest, size and signer each default to matching values, so every failing case
 * changes exactly one of them.
 */
package cloud.velnoria.node

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import cloud.velnoria.node.stubs.AdcStandIn
import java.io.File
import java.net.URI
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AndroidUpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(app.packageManager)
    private val adc = AdcStandIn()
    private val manager = AndroidUpdateManager(app)
    private val apk = "release bytes".toByteArray()
    private val trusted = Signature(byteArrayOf(1, 2, 3))
    /**
     * downloadAndVerify writes into this cache folder; the tests expect the verified APK here and
     * nothing left here after a failure.
     */
    private val folder = File(app.cacheDir, "verified-updates")

    init {
        // Installed version code 1 is below the manifest's 2, so check reports the release.
        packages.getInternalMutablePackageInfo(app.packageName).apply {
            longVersionCode = 1
            signingInfo = signers(trusted)
        }
    }

    @After
    fun close() = adc.close()

    /**
     * Gives one signer as both the current signature and the whole signing history.
     */
    private fun signers(signer: Signature): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        shadowOf(it).setSignatures(arrayOf(signer))
        shadowOf(it).setPastSigningCertificates(arrayOf(signer))
    }

    /**
     * SHA-256 of the certificate bytes, the form that signingCertificateSha256 carries in the
     * manifest.
     */
    private fun digest(signer: Signature) = AndroidUpdateManager.sha256(signer.toByteArray())

    /**
     * The APK URL is relative and is resolved against the origin, giving origin plus
     * /downloads/android/FILE.
     */
    private fun manifest(apkSha256: String = AndroidUpdateManager.sha256(apk), bytes: Int = apk.size, signer: Signature = trusted) =
        JSONObject().put("schemaVersion", 1).put("versionName", "2.0.0").put("versionCode", 2).put("minSdk", 26)
            .put("publishedAt", "2026-12-01T00:00:00Z").put("releaseNotes", JSONObject().put("zh-CN", "更新").put("en", "Update"))
            .put("packageName", app.packageName)
            .put("apk", JSONObject().put("url", "/downloads/android/$FILE").put("sha256", apkSha256).put("bytes", bytes)
                .put("signingCertificateSha256", digest(signer)))

    /** Publishes the release and has the package manager report the downloaded file as signed by signer. */
    private fun served(release: JSONObject, signer: Signature = trusted): AndroidRelease {
        adc.publish(release, apk)
        // The archive info is registered for the .part path, which is where the download sits when
        // its package details are read.
        packages.setPackageArchiveInfo(File(folder, "$FILE.part").absolutePath, PackageInfo().apply {
            packageName = app.packageName; versionName = "2.0.0"; longVersionCode = 2; signingInfo = signers(signer)
        })
        // check gives null when nothing is published, so the !! asserts that the release was
        // served.
        return manager.check(adc.origin)!!
    }

    @Test
    fun checkReadsTheServedManifest() {
        assertNull(manager.check(adc.origin))
        val release = served(manifest())
        assertEquals(2L, release.versionCode)
        assertEquals(URI("${adc.origin}/downloads/android/$FILE"), release.apkUrl)
        assertEquals("Update", release.releaseNotes["en"])
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(503))
            // A non-200 manifest response becomes an AndroidUpdateException carrying the status;
            // plain http is allowed here because the host is 127.0.0.1.
            val error = assertThrows(AndroidUpdateException::class.java) { manager.check("http://127.0.0.1:${server.port}") }
            assertEquals("Update server returned HTTP 503.", error.message)
        }
    }

    @Test
    fun downloadKeepsOnlyAVerifiedApk() {
        val file = manager.downloadAndVerify(served(manifest()))
        // The verified file keeps the name from the manifest URL, inside the cache folder.
        assertEquals(File(folder, FILE), file)
        assertTrue(apk.contentEquals(file.readBytes()))
    }

    @Test
    fun downloadRejectsWrongDigestShortBodyAndUntrustedSigner() {
        val other = Signature(byteArrayOf(9))
        val cases = mapOf(
            "APK SHA-256 verification failed." to served(manifest(apkSha256 = "ab".repeat(32))),
            "APK size mismatch: expected ${apk.size + 1} bytes, received ${apk.size}." to served(manifest(bytes = apk.size + 1)),
            "Update certificate does not match the currently installed App." to served(manifest(signer = other), other),
        )
        for ((message, release) in cases) {
            // Each rejection has its own message, which is compared exactly.
            assertEquals(message, assertThrows(AndroidUpdateException::class.java) { manager.downloadAndVerify(release) }.message)
            // After each failure the folder is empty, so neither a .part file nor an unverified
            // APK is left behind.
            assertEquals(emptyList<String>(), folder.list()!!.toList())
        }
    }

    @Test
    fun installerNeedsThePermissionAndOpensTheApkThroughTheFileProvider() {
        val file = manager.downloadAndVerify(served(manifest()))
        packages.setCanRequestPackageInstalls(false)
        // Without permission to request installs, launchInstaller throws instead of opening the
        // installer; MainActivity answers with installPermissionIntent.
        assertThrows(InstallPermissionRequiredException::class.java) { manager.launchInstaller(file) }
        packages.setCanRequestPackageInstalls(true)
        // The app hands the installer an activity, which may start another without a new task.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AndroidUpdateManager(activity).launchInstaller(file)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The APK is shared through the content URI of the updates FileProvider, under
        // verified_updates, with a read grant for the installer.
        assertEquals("content://cloud.velnoria.node.updates/verified_updates/$FILE", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val settings = manager.installPermissionIntent()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings screen opens on this app's own package.
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun manifestUriRules() {
        assertEquals(URI("https://adc.example/downloads/android/manifest.json"), AndroidUpdateManager.manifestUri("https://adc.example/"))
        assertEquals(URI("http://127.0.0.1:8080/downloads/android/manifest.json"), AndroidUpdateManager.manifestUri("http://127.0.0.1:8080"))
        for (bad in listOf("http://adc.example", "https://adc.example/app", "https://adc.example?x", "https://adc.example#x", "https://u:p@adc.example")) {
            assertThrows(bad, AndroidUpdateException::class.java) { AndroidUpdateManager.manifestUri(bad) }
        }
    }

    @Test
    fun parseManifestRules() {
        val url = URI("https://adc.example/downloads/android/manifest.json")
        fun parse(change: JSONObject.() -> Unit) = AndroidUpdateManager.parseManifest(manifest().apply(change).toString(), url)
        // Uppercase hex in colon-separated pairs, for example "AB:CD:…", is normalised to plain
        // lowercase hex.
        val colons = digest(trusted).uppercase().chunked(2).joinToString(":")
        assertEquals(digest(trusted), parse { getJSONObject("apk").put("signingCertificateSha256", colons) }.signingCertificateSha256)
        // Each case breaks one field: a string schemaVersion, a versionName "v2", a fractional
        // versionCode, minSdk 20, missing zh-CN notes, a foreign origin, a folder other than
        // /downloads/android, a file name not matching the pattern, or a short sha256.
        val rejected = mapOf<String, JSONObject.() -> Unit>(
            "string schema" to { put("schemaVersion", "1") },
            "version name" to { put("versionName", "v2") },
            "fractional code" to { put("versionCode", 2.5) },
            "minSdk range" to { put("minSdk", 20) },
            "no zh-CN note" to { put("releaseNotes", JSONObject().put("en", "Update")) },
            "other origin" to { getJSONObject("apk").put("url", "https://cdn.example/downloads/android/$FILE") },
            "other folder" to { getJSONObject("apk").put("url", "/files/$FILE") },
            "file pattern" to { getJSONObject("apk").put("url", "/downloads/android/app.apk") },
            "short sha" to { getJSONObject("apk").put("sha256", "abc") },
        )
        for ((case, change) in rejected) assertThrows(case, AndroidUpdateException::class.java) { parse(change) }
        // An update is available only when the offered code is higher; equal codes give false.
        assertTrue(AndroidUpdateManager.isUpdateAvailable(1, 2))
        assertFalse(AndroidUpdateManager.isUpdateAvailable(2, 2))
    }

    private companion object {
        /**
         * A name of the shape parseManifest accepts, unlike plain app.apk.
         */
        const val FILE = "adc-mobile-node-2.0.0-0123456789abcdef.apk"
    }
}
