/*
 * Signals that installing an update needs the user's install permission.
 */
package cloud.velnoria.node

class InstallPermissionRequiredException :
    Exception("Allow ADC to install this verified update in Android settings.")
