/*
 * Wraps a JSON-over-HTTPS account service. Every public call ends in requestJson, which builds the
 * request against the normalized origin, adds the bearer token when one is held, and turns an
 * unsuccessful reply or an unparsable body into AccountApiException. Sign-in, sign-up and
 * browser-login polling first obtain a token, then build a second AccountApi bound to that token
 * and call me(), so the returned AccountSession carries a session profile. Saving and deleting a
 * device send the node's revision. The companion's origin check is also used by
 * AccountRecoveryLink.
 */
package cloud.velnoria.node

import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null token means requests go out without authorization; httpClient lets a derived instance
 * reuse an existing client.
 */
class AccountApi(origin: String, private val token: String? = null, httpClient: OkHttpClient? = null) {
    val origin: String = normalizeOrigin(origin)
    /**
     * Redirects are not followed, so a 3xx reply comes back as is and, being unsuccessful, is
     * raised as an AccountApiException.
     */
    private val client = httpClient ?: OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(15, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build()
    /**
     * Returns a JSONObject or a JSONArray; a blank body becomes an empty JSONObject.
     */
    private fun requestJson(method: String, path: String, body: JSONObject? = null): Any {
        // Only paths under /api/ without ".." are accepted; anything else throws
        // IllegalArgumentException before any network call.
        require(path.startsWith("/api/") && !path.contains(".."))
        val builder = Request.Builder().url(origin + path).header("accept", "application/json").header("origin", origin)
        token?.let { builder.header("authorization", "Bearer $it") }
        // GET sends no body; every other method sends the given object, or {} when none is given,
        // because OkHttp refuses POST and PATCH without a body.
        builder.method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        // use closes the response on every path, including the throws below.
        client.newCall(builder.build()).execute().use { response ->
            // The response body may be empty, a JSON array or a JSON object.
            val text = response.body?.string().orEmpty(); val json = try { when { text.isBlank() -> JSONObject(); text.trimStart().startsWith("[") -> JSONArray(text); else -> JSONObject(text) } } catch (e: Exception) { throw AccountApiException(response.code, "invalid_response", "ADC returned an invalid response.") }
            // The code comes from error.code, then code, then a string error, else
            // "request_failed"; the message from error.message, then error_description, then
            // message, else a generic text. Example: a 401 with {"error":"invalid_token"} has no
            // error object, so code is "invalid_token" and the message is "ADC returned HTTP 401".
            if (!response.isSuccessful) { val obj = json as? JSONObject ?: JSONObject(); val error = obj.optJSONObject("error"); throw AccountApiException(response.code, error?.optString("code") ?: obj.optString("code", obj.optString("error", "request_failed")), error?.optString("message") ?: obj.optString("error_description", obj.optString("message", "ADC returned HTTP ${response.code}"))) }
            return json
        }
    }

    /**
     * A successful reply that is an array is reported as invalid_response with status 200.
     */
    fun request(method: String, path: String, body: JSONObject? = null): JSONObject = requestJson(method, path, body) as? JSONObject ?: throw AccountApiException(200, "invalid_response", "ADC returned an invalid response.")

    fun signIn(email: String, password: String): AccountSession {
        // getString throws a JSONException if the reply has no token.
        val token = request("POST", "/api/auth/sign-in/email", JSONObject().put("email", email).put("password", password)).getString("token")
        // The derived instance shares this client but carries the new token; me() rejects any
        // identity that is not a session.
        return AccountSession(origin, token, AccountApi(origin, token, client).me())
    }

    fun config(): JSONObject = request("GET", "/api/v1/auth/config")
    /**
     * A blank or literal "null" token yields null instead of a session, so the caller must sign in
     * later.
     */
    fun signUp(name: String, email: String, password: String): AccountSession? { val token = request("POST", "/api/auth/sign-up/email", JSONObject().put("name", name).put("email", email).put("password", password).put("callbackURL", "$origin/login?verification=1")).optString("token"); return if (token.isBlank() || token == "null") null else AccountSession(origin, token, AccountApi(origin, token, client).me()) }
    fun requestPasswordReset(email: String) = request("POST", "/api/auth/request-password-reset", JSONObject().put("email", email).put("redirectTo", "$origin/reset-password"))
    fun sendVerificationEmail(email: String) = request("POST", "/api/auth/send-verification-email", JSONObject().put("email", email).put("callbackURL", "$origin/login?verification=1"))
    /**
     * The token goes URL-encoded into the query because GET carries no body.
     */
    fun verifyEmail(verificationToken: String) = request("GET", "/api/auth/verify-email?token=${URLEncoder.encode(verificationToken, "UTF-8")}")
    fun resetPassword(resetToken: String, password: String) = request("POST", "/api/auth/reset-password", JSONObject().put("token", resetToken).put("newPassword", password))
    fun updateProfile(name: String) = request("POST", "/api/auth/update-user", JSONObject().put("name", name))
    fun changePassword(current: String, password: String) = request("POST", "/api/auth/change-password", JSONObject().put("currentPassword", current).put("newPassword", password).put("revokeOtherSessions", true))
    /**
     * The reply must be an array; each element's providerId is returned in order, and a missing
     * one throws a JSONException.
     */
    fun loginMethods(): List<String> = (requestJson("GET", "/api/auth/list-accounts") as? JSONArray ?: throw AccountApiException(200, "invalid_response", "ADC returned an invalid response.")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("providerId") } }
    fun revokeOtherSessions() = request("POST", "/api/auth/revoke-other-sessions")

    /**
     * A kind other than "session" throws IllegalArgumentException, not AccountApiException.
     */
    fun me(): JSONObject = request("GET", "/api/v1/me").also { require(it.optString("kind") == "session") { "An account login is required." } }

    /**
     * getJSONArray throws if the reply has no "nodes" array.
     */
    fun devices(): List<JSONObject> { val array = request("GET", "/api/v1/nodes").getJSONArray("nodes"); return (0 until array.length()).map { array.getJSONObject(it) } }

    /**
     * Requests a code with a 600-second lifetime.
     */
    fun pairingCode(): String = request("POST", "/api/v1/pairing-codes", JSONObject().put("ttlSeconds", 600)).getString("code")

    /**
     * deviceMutation validates label and description first, so invalid input throws before any
     * request is sent.
     */
    fun saveDevice(node: JSONObject, label: String, description: String, policy: JSONObject): JSONObject = request("PATCH", "/api/v1/nodes/${node.getString("nodeId")}", deviceMutation(node, label, description, policy))

    /**
     * The revision travels in the DELETE body, which requestJson sends because only GET goes
     * without one.
     */
    fun deleteDevice(node: JSONObject): JSONObject = request("DELETE", "/api/v1/nodes/${node.getString("nodeId")}", JSONObject().put("revision", node.getInt("revision")))

    /**
     * No body is given, so {} is sent.
     */
    fun revokeDevice(node: JSONObject): JSONObject = request("POST", "/api/v1/nodes/${node.getString("nodeId")}/revoke")

    fun signOut(): JSONObject = request("POST", "/api/auth/sign-out")

    /**
     * Starts a device-code flow with a fixed client id and scope; the reply is returned to the
     * caller as received.
     */
    fun beginBrowserLogin(): JSONObject = request("POST", "/api/auth/device/code", JSONObject().put("client_id", "adc-android").put("scope", "adc:manage"))

    /**
     * Makes one poll per call; any unsuccessful reply is thrown with the server's error code, and
     * the caller decides whether to poll again.
     */
    fun pollBrowserLogin(code: String): AccountSession {
        val token = request("POST", "/api/auth/device/token", JSONObject().put("grant_type", "urn:ietf:params:oauth:grant-type:device_code").put("client_id", "adc-android").put("device_code", code)).getString("access_token")
        // Unlike signIn, this derived instance builds its own default client.
        return AccountSession(origin, token, AccountApi(origin, token).me())
    }

    companion object {
        fun normalizeOrigin(value: String): String {
            val uri = URI(value.trim().trimEnd('/'))
            require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.path.isNullOrEmpty()) { "Enter an HTTPS service address without a path." }
            return uri.toASCIIString()
        }

        /**
         * The label must be 1 to 128 characters and the description at most 500 after trimming,
         * and the trimmed values are sent. The policy is re-parsed from its string, so the payload
         * holds its own object.
         */
        fun deviceMutation(node: JSONObject, label: String, description: String, policy: JSONObject): JSONObject {
            require(label.trim().length in 1..128)
            require(description.trim().length <= 500)
            return JSONObject()
                .put("revision", node.getInt("revision"))
                .put("label", label.trim())
                .put("description", description.trim())
                .put("accessPolicy", JSONObject(policy.toString()))
        }
    }
}
