/*
 * Stand-in of the ADC service (the control plane and its sign-in service), which cannot be had
 * here. It serves the routes that AccountApi calls and the two download paths that
 * AndroidUpdateManager reads, over HTTPS on localhost, with its state in memory: accounts,
 * sessions, mailed links, device codes, pairing codes, nodes with revisions and one release.
 * Tests act as the mailbox, the approving browser and the pairing phone through its helpers.
 */
package cloud.velnoria.node.stubs

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class AdcStandIn : Dispatcher(), Closeable {
    private class Account(val id: String, val email: String, var name: String, var password: String, var verified: Boolean)
    private class DeviceCode(val userCode: String, var approvedBy: Account? = null)
    private class Refusal(val status: Int, val code: String, override val message: String) : Exception(message)

    private val server = MockWebServer()
    private val accounts = linkedMapOf<String, Account>()
    private val sessions = linkedMapOf<String, Account>()
    private val links = mutableMapOf<String, Pair<String, Account>>()
    private val deviceCodes = mutableMapOf<String, DeviceCode>()
    private val pairingCodes = mutableMapOf<String, Account>()
    private val nodes = linkedMapOf<String, JSONObject>()
    private val mails = mutableListOf<Pair<String, String>>()
    private var manifest: String? = null
    private var apk: Pair<String, ByteArray>? = null
    val origin: String

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start()
        origin = "https://localhost:${server.port}"
    }

    /** Creates an account whose e-mail is already verified. */
    @Synchronized
    fun addAccount(name: String, email: String, password: String) {
        accounts[email] = Account(newId("usr"), email, name, password, verified = true)
    }

    /** The newest link mailed to this address, as the mailbox shows it. */
    @Synchronized
    fun lastMailTo(email: String): String = mails.last { it.first == email }.second

    /** Approves a browser login, as the browser signed in with this session token does. */
    @Synchronized
    fun approve(userCode: String, sessionToken: String) {
        deviceCodes.values.single { it.userCode == userCode }.approvedBy = sessions.getValue(sessionToken)
    }

    /** Redeems a pairing code, as the pairing phone does; returns the new node's id. */
    @Synchronized
    fun redeemPairingCode(code: String, label: String): String {
        val account = pairingCodes.remove(code) ?: throw IllegalArgumentException("Unknown pairing code.")
        val nodeId = newId("node")
        nodes[nodeId] = JSONObject().put("nodeId", nodeId).put("accountId", account.id).put("label", label)
            .put("description", "").put("accessPolicy", JSONObject()).put("revision", 1).put("revoked", false)
        return nodeId
    }

    /** Publishes the one release: its manifest, and the APK at the file that the manifest's URL names. */
    @Synchronized
    fun publish(release: JSONObject, apkBytes: ByteArray) {
        manifest = release.toString()
        apk = release.getJSONObject("apk").getString("url").substringAfterLast('/') to apkBytes
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/downloads/android/")) return download(path.removePrefix("/downloads/android/"))
        return try {
            val text = request.body.readUtf8()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = request.getHeader("authorization")?.removePrefix("Bearer ")
            json(200, route("${request.method} $path", body, url.queryParameter("token"), token))
        } catch (refusal: Refusal) {
            json(refusal.status, when {
                path.startsWith("/api/v1/") -> JSONObject().put("error", JSONObject().put("code", refusal.code).put("message", refusal.message))
                path == "/api/auth/device/token" -> JSONObject().put("error", refusal.code).put("error_description", refusal.message)
                else -> JSONObject().put("code", refusal.code).put("message", refusal.message)
            })
        }
    }

    private fun route(call: String, body: JSONObject, queryToken: String?, token: String?): Any {
        val done = JSONObject().put("status", true)
        fun caller() = token?.let { sessions[it] } ?: throw Refusal(401, "UNAUTHORIZED", "Sign in first.")
        return when (call) {
            "POST /api/auth/sign-up/email" -> {
                val email = body.getString("email")
                if (email in accounts) throw Refusal(422, "USER_ALREADY_EXISTS", "User already exists.")
                val account = Account(newId("usr"), email, body.getString("name"), body.getString("password"), verified = false)
                accounts[email] = account
                mail(account, "verify")
                JSONObject().put("token", JSONObject.NULL).put("user", user(account))
            }
            "POST /api/auth/sign-in/email" -> {
                val account = accounts[body.getString("email")]?.takeIf { it.password == body.getString("password") }
                    ?: throw Refusal(401, "INVALID_EMAIL_OR_PASSWORD", "Invalid email or password.")
                if (!account.verified) throw Refusal(403, "EMAIL_NOT_VERIFIED", "Email is not verified.")
                JSONObject().put("token", newSession(account)).put("user", user(account))
            }
            "POST /api/auth/send-verification-email" -> done.also {
                accounts[body.getString("email")]?.takeUnless { it.verified }?.let { mail(it, "verify") }
            }
            "GET /api/auth/verify-email" -> done.also { redeemLink("verify", queryToken).verified = true }
            "POST /api/auth/request-password-reset" -> done.also {
                accounts[body.getString("email")]?.let { mail(it, "reset") }
            }
            "POST /api/auth/reset-password" -> done.also {
                val account = redeemLink("reset", body.getString("token"))
                account.password = body.getString("newPassword")
                sessions.values.removeAll { it == account }
            }
            "POST /api/auth/update-user" -> done.also { caller().name = body.getString("name") }
            "POST /api/auth/change-password" -> done.also {
                val account = caller()
                if (account.password != body.getString("currentPassword")) throw Refusal(400, "INVALID_PASSWORD", "Invalid password.")
                account.password = body.getString("newPassword")
                if (body.optBoolean("revokeOtherSessions")) endOtherSessions(token!!)
            }
            "GET /api/auth/list-accounts" -> JSONArray().put(JSONObject().put("providerId", "credential").put("accountId", caller().id))
            "POST /api/auth/revoke-other-sessions" -> done.also { caller(); endOtherSessions(token!!) }
            "POST /api/auth/sign-out" -> JSONObject().put("success", sessions.remove(token) != null)
            "POST /api/auth/device/code" -> {
                val deviceCode = newId("dev")
                val userCode = UUID.randomUUID().toString().take(8).uppercase()
                deviceCodes[deviceCode] = DeviceCode(userCode)
                JSONObject().put("device_code", deviceCode).put("user_code", userCode).put("verification_uri", "$origin/cli-login")
                    .put("verification_uri_complete", "$origin/cli-login?user_code=$userCode").put("expires_in", 600).put("interval", 5)
            }
            "POST /api/auth/device/token" -> {
                val code = deviceCodes[body.getString("device_code")] ?: throw Refusal(400, "invalid_grant", "Unknown device code.")
                val account = code.approvedBy ?: throw Refusal(400, "authorization_pending", "The login is not approved yet.")
                deviceCodes.remove(body.getString("device_code"))
                JSONObject().put("access_token", newSession(account)).put("token_type", "Bearer")
            }
            "GET /api/v1/auth/config" -> JSONObject().put("emailPassword", true).put("emailVerification", true).put("deviceLogin", true)
            "GET /api/v1/me" -> JSONObject().put("kind", "session").put("user", user(caller()))
            "GET /api/v1/nodes" -> caller().let { account -> JSONObject().put("nodes", JSONArray(nodes.values.filter { it.getString("accountId") == account.id })) }
            "POST /api/v1/pairing-codes" -> {
                val code = UUID.randomUUID().toString().take(8).uppercase()
                pairingCodes[code] = caller()
                JSONObject().put("code", code).put("ttlSeconds", body.optInt("ttlSeconds", 600))
            }
            else -> node(call, body, caller())
        }
    }

    private fun node(call: String, body: JSONObject, account: Account): JSONObject {
        val (method, path) = call.split(' ', limit = 2)
        if (!path.startsWith("/api/v1/nodes/")) throw Refusal(404, "not_found", "No such route.")
        val parts = path.removePrefix("/api/v1/nodes/").split('/')
        val node = nodes[parts[0]]?.takeIf { it.getString("accountId") == account.id } ?: throw Refusal(404, "not_found", "Device not found.")
        fun checkRevision() {
            if (body.optInt("revision", -1) != node.getInt("revision")) throw Refusal(409, "revision_conflict", "The device changed; reload it.")
        }
        return when ("$method ${parts.drop(1).joinToString("/")}") {
            "PATCH " -> {
                checkRevision()
                node.put("label", body.getString("label")).put("description", body.getString("description"))
                    .put("accessPolicy", body.getJSONObject("accessPolicy")).put("revision", node.getInt("revision") + 1)
            }
            "DELETE " -> { checkRevision(); nodes.remove(parts[0]); JSONObject().put("deleted", true).put("nodeId", parts[0]) }
            "POST revoke" -> node.put("revoked", true).put("revision", node.getInt("revision") + 1)
            else -> throw Refusal(404, "not_found", "No such route.")
        }
    }

    private fun download(file: String): MockResponse {
        val body = when (file) {
            "manifest.json" -> manifest?.toByteArray()
            else -> apk?.takeIf { it.first == file }?.second
        } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setBody(Buffer().write(body))
    }

    private fun mail(account: Account, kind: String) {
        val token = newId(kind)
        links[token] = kind to account
        mails += account.email to origin + (if (kind == "verify") "/api/auth/verify-email?token=" else "/reset-password?token=") + token
    }

    private fun redeemLink(kind: String, token: String?): Account =
        links[token]?.takeIf { it.first == kind }?.also { links.remove(token) }?.second
            ?: throw Refusal(400, "INVALID_TOKEN", "The link is invalid or was used.")

    private fun endOtherSessions(token: String) {
        val account = sessions.getValue(token)
        sessions.entries.removeAll { it.value == account && it.key != token }
    }

    private fun newSession(account: Account): String = newId("ses").also { sessions[it] = account }

    private fun user(account: Account): JSONObject = JSONObject().put("id", account.id).put("email", account.email)
        .put("name", account.name).put("emailVerified", account.verified)

    private fun json(status: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(status).setHeader("content-type", "application/json").setBody(body.toString())

    override fun close() = server.shutdown()

    companion object {
        private const val PEM = "adc.standin.certificate"

        /**
         * One certificate for the whole JVM (the JDK caches its default TLS context), kept in a system
         * property so that every Robolectric sandbox finds the same one; the JVM trusts it.
         */
        private val certificate: HeldCertificate =
            (System.getProperty(PEM)?.let { HeldCertificate.decode(it) } ?: HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").build()
                .also { System.setProperty(PEM, it.certificatePem() + it.privateKeyPkcs8Pem()) })
                .also { held ->
                    val store = File.createTempFile("adc-stand-in", ".p12").apply { deleteOnExit() }
                    KeyStore.getInstance("PKCS12").apply {
                        load(null, null)
                        setCertificateEntry("adc-stand-in", held.certificate)
                        store.outputStream().use { store(it, "changeit".toCharArray()) }
                    }
                    System.setProperty("javax.net.ssl.trustStore", store.path)
                    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                }

        private fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "")
    }
}
