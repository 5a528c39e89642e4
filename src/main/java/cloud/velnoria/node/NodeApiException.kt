/*
 * An exception carrying a numeric status code, a string code and a message.
 */
package cloud.velnoria.node

class NodeApiException(
    val statusCode: Int,
    val code: String,
    override val message: String,
) : Exception(message)
