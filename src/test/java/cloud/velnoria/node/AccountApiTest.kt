/*
 * Tests AccountApi against an AdcStandIn holding one account, Ada. The flows covered are sign-in
 * and sign-out, sign-up gated on a mailed verification link, password reset through a mailed link,
 * browser login by polling a device code, and profile and session security. Device pairing,
 * saving, revoking and deleting are covered too, along with how service errors map onto
 * AccountApiException. Pure validators are also checked on their own: normalizeOrigin,
 * URIValidation.browserUri, AccountRecoveryLink.parse and AccountApi.deviceMutation. The mail
 * helpers lastMailTo, approve and redeemPairingCode on the AdcStandIn stand in for steps a person
 * would take.
 */
package cloud.velnoria.node

import cloud.velnoria.node.stubs.AdcStandIn
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountApiTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with its own AdcStandIn
     * holding only Ada, and close shuts it after the test.
     */
    private val adc = AdcStandIn().apply { addAccount("Ada", ADA, PASSWORD) }
    private val api = AccountApi(adc.origin)

    @After
    fun close() = adc.close()

    /**
     * Each call signs in again and wraps the new token, so one test can hold several independent
     * sessions.
     */
    private fun signedIn(password: String = PASSWORD) = api.signIn(ADA, password).let { AccountApi(it.origin, it.token) }

    /**
     * Returns the thrown exception so callers can assert its status or code.
     */
    private fun failure(call: () -> Unit) = assertThrows(AccountApiException::class.java) { call() }

    @Test
    fun signInThenSignOut() {
        val session = api.signIn(ADA, PASSWORD)
        assertEquals(adc.origin, session.origin)
        assertEquals(ADA, session.me.getJSONObject("user").getString("email"))
        val account = AccountApi(session.origin, session.token)
        account.signOut()
        // After signOut, the same token is refused with 401.
        assertEquals(401, failure { account.me() }.status)
    }

    @Test
    fun signUpWaitsForTheMailedVerificationLink() {
        // signUp gives null here, and sign-in stays refused with EMAIL_NOT_VERIFIED until
        // verifyEmail consumes the mailed token.
        assertNull(api.signUp("Bo", "bo@example.com", "bo-password"))
        assertEquals("EMAIL_NOT_VERIFIED", failure { api.signIn("bo@example.com", "bo-password") }.code)
        api.sendVerificationEmail("bo@example.com")
        // parse checks the mailed link against the origin and yields its kind and token.
        val link = AccountRecoveryLink.parse(adc.lastMailTo("bo@example.com"), adc.origin)
        assertEquals("verify", link.kind)
        api.verifyEmail(link.token)
        assertEquals("Bo", api.signIn("bo@example.com", "bo-password").me.getJSONObject("user").getString("name"))
    }

    @Test
    fun passwordResetThroughTheMailedLink() {
        api.requestPasswordReset(ADA)
        val link = AccountRecoveryLink.parse(adc.lastMailTo(ADA), adc.origin)
        assertEquals("reset", link.kind)
        api.resetPassword(link.token, "new-password")
        // Once the reset is done, the old password no longer signs in.
        failure { api.signIn(ADA, PASSWORD) }
        assertEquals(ADA, api.signIn(ADA, "new-password").me.getJSONObject("user").getString("email"))
    }

    @Test
    fun browserLoginGivesASessionOnceApproved() {
        val login = api.beginBrowserLogin()
        // browserUri throws for a URI outside the origin's cli-login page; here the test only
        // needs it not to throw.
        URIValidation.browserUri(login.getString("verification_uri_complete"), adc.origin)
        // Polling fails with authorization_pending until approve binds user_code to Ada's token;
        // after that, the same device_code yields a session.
        assertEquals("authorization_pending", failure { api.pollBrowserLogin(login.getString("device_code")) }.code)
        adc.approve(login.getString("user_code"), api.signIn(ADA, PASSWORD).token)
        assertEquals(ADA, api.pollBrowserLogin(login.getString("device_code")).me.getJSONObject("user").getString("email"))
    }

    @Test
    fun profileAndSecurity() {
        val account = signedIn()
        assertTrue(account.config().getBoolean("emailPassword"))
        account.updateProfile("Ada L.")
        assertEquals("Ada L.", account.me().getJSONObject("user").getString("name"))
        assertEquals(listOf("credential"), account.loginMethods())
        val other = signedIn()
        // A wrong current password is refused with INVALID_PASSWORD and changes nothing.
        assertEquals("INVALID_PASSWORD", failure { account.changePassword("wrong", "next-password") }.code)
        account.changePassword(PASSWORD, "next-password")
        // Changing the password ends the other session but keeps the one that made the change.
        assertEquals(401, failure { other.me() }.status)
        val third = signedIn("next-password")
        account.revokeOtherSessions()
        // revokeOtherSessions ends third, while account's own session still answers me().
        assertEquals(401, failure { third.me() }.status)
        account.me()
    }

    @Test
    fun devicesArePairedSavedRevokedAndDeleted() {
        val account = signedIn()
        adc.redeemPairingCode(account.pairingCode(), "Pixel")
        val node = account.devices().single()
        assertEquals("Pixel", node.getString("label"))
        // Saving trims the label, so " Phone " is stored as "Phone".
        val saved = account.saveDevice(node, " Phone ", "Desk", JSONObject().put("screenControl", true))
        assertEquals("Phone", account.devices().single().getString("label"))
        // Saving raises the device's revision, so a second save built from the old node object is
        // refused with 409.
        assertEquals(409, failure { account.saveDevice(node, "Stale", "", JSONObject()) }.status)
        val revoked = account.revokeDevice(saved)
        assertTrue(revoked.getBoolean("revoked"))
        account.deleteDevice(revoked)
        assertTrue(account.devices().isEmpty())
    }

    @Test
    fun errorsCarryTheServiceStatusCodeAndMessage() {
        val wrong = failure { api.signIn(ADA, "wrong") }
        assertEquals(listOf<Any>(401, "INVALID_EMAIL_OR_PASSWORD", "Invalid email or password."), listOf(wrong.status, wrong.code, wrong.message))
        // This client answers every request with 200 and an HTML body, so config() must fail with
        // invalid_response rather than a JSON parse error.
        val html = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("<html>".toResponseBody()).build()
        }.build()
        assertEquals("invalid_response", failure { AccountApi(adc.origin, null, html).config() }.code)
    }

    @Test
    fun addressRules() {
        // Surrounding spaces and a trailing slash are removed; plain http, a path, a query, a
        // fragment or user info are each rejected.
        assertEquals("https://adc.example", AccountApi.normalizeOrigin(" https://adc.example/ "))
        for (bad in listOf("http://adc.example", "https://adc.example/app", "https://adc.example?x=1", "https://adc.example#x", "https://u@adc.example")) {
            assertThrows(bad, IllegalArgumentException::class.java) { AccountApi.normalizeOrigin(bad) }
        }
        val origin = "https://adc.example"
        // A same-origin https URI to cli-login with no fragment comes back unchanged.
        assertEquals("$origin/cli-login?user_code=AB", URIValidation.browserUri("$origin/cli-login?user_code=AB", origin))
        for (bad in listOf("http://adc.example/cli-login", "https://evil.example/cli-login", "https://adc.example/login", "https://adc.example/cli-login#x")) {
            assertThrows(bad, IllegalArgumentException::class.java) { URIValidation.browserUri(bad, origin) }
        }
    }

    @Test
    fun recoveryLinkRules() {
        val origin = "https://adc.example"
        // The path form reset-password/abc yields kind reset with token abc; a foreign origin, a
        // repeated token, a token holding a space, or another path are each rejected.
        assertEquals(AccountRecoveryLink("reset", "abc"), AccountRecoveryLink.parse("$origin/api/auth/reset-password/abc", origin))
        for (bad in listOf("https://evil.example/reset-password?token=abc", "$origin/reset-password?token=a&token=b",
            "$origin/reset-password?token=a%20b", "$origin/other?token=abc")) {
            assertThrows(bad, IllegalArgumentException::class.java) { AccountRecoveryLink.parse(bad, origin) }
        }
    }

    @Test
    fun deviceMutationRules() {
        val node = JSONObject().put("revision", 3)
        val policy = JSONObject().put("screenControl", true)
        val mutation = AccountApi.deviceMutation(node, " Phone ", " Desk ", policy)
        // Both strings are trimmed, and the keys come out in this order: revision, label,
        // description, accessPolicy.
        assertEquals("{\"revision\":3,\"label\":\"Phone\",\"description\":\"Desk\",\"accessPolicy\":{\"screenControl\":true}}", mutation.toString())
        // A blank label, a 129-character label and a 501-character description are each refused.
        assertThrows(IllegalArgumentException::class.java) { AccountApi.deviceMutation(node, "  ", "", policy) }
        assertThrows(IllegalArgumentException::class.java) { AccountApi.deviceMutation(node, "x".repeat(129), "", policy) }
        assertThrows(IllegalArgumentException::class.java) { AccountApi.deviceMutation(node, "Phone", "x".repeat(501), policy) }
    }

    private companion object {
        const val ADA = "ada@example.com"
        const val PASSWORD = "correct-horse"
    }
}
