package cloud.velnoria.node

import java.net.URI

internal object URIValidation {
    /**
     * Accepts only an https /cli-login URL on the origin's authority, without user info or
     * fragment.
     */
    fun browserUri(value: String, origin: String): String {
        val uri = URI(value)
        require(
            uri.scheme == "https" &&
                uri.rawUserInfo == null &&
                URI(origin).authority == uri.authority &&
                uri.path == "/cli-login" &&
                uri.fragment == null
        ) { "ADC returned an invalid login URL." }
        return uri.toASCIIString()
    }
}
