/*
 * Carries an HTTP status and a service error code along with the message of an AccountApi failure.
 */
package cloud.velnoria.node

class AccountApiException(val status: Int, val code: String, message: String) : Exception(message)
