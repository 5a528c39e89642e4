/*
 * Reports a failed update manifest fetch, parse or APK verification, by message alone.
 */
package cloud.velnoria.node

class AndroidUpdateException(message: String) : Exception(message)
