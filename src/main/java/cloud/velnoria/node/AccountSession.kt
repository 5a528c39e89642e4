package cloud.velnoria.node

import org.json.JSONObject

/**
 * A signed-in account: the service origin, its bearer token and the /api/v1/me object.
 */
data class AccountSession(
    val origin: String,
    val token: String,
    val me: JSONObject,
)
