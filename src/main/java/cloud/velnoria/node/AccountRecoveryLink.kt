/*
 * Turns an emailed verification or password-reset link into a kind and a token. The link is
 * accepted only if it uses https with the configured origin's authority, has no user info or
 * fragment, and follows a known route.
 */
package cloud.velnoria.node

import java.net.URI
import java.net.URLDecoder

data class AccountRecoveryLink(val kind: String, val token: String) {
    companion object {
        fun parse(value: String, origin: String): AccountRecoveryLink {
            val link = URI(value)
            require(link.scheme == "https" && link.rawUserInfo == null && link.rawFragment == null)
            val apiOrigin = URI(AccountApi.normalizeOrigin(origin))
            require(apiOrigin.rawAuthority == link.rawAuthority)
            val query = (link.rawQuery ?: "").split('&').filter(String::isNotBlank).map { item -> item.split('=', limit = 2).let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") } }
            // Repeated query keys are rejected.
            require(query.map { it.first }.distinct().size == query.size)
            val map = query.toMap()
            // Any route other than verify-email is labelled reset, but unknown routes still throw
            // in the when below.
            val kind = if (link.path == "/api/auth/verify-email") "verify" else "reset"
            val token = when {
                link.path == "/api/auth/verify-email" -> map["token"]
                link.path == "/reset-password" -> map["token"]
                link.path.startsWith("/api/auth/reset-password/") -> link.path.removePrefix("/api/auth/reset-password/").takeUnless { it.contains('/') }
                else -> throw IllegalArgumentException("Invalid account recovery route.")
            }
            // Tokens may be up to 4096 letters, digits, hyphens, underscores or dots.
            require(!token.isNullOrBlank() && token.length <= 4096 && token.all { it.isLetterOrDigit() || it in "-_." })
            return AccountRecoveryLink(kind, token)
        }
    }
}
