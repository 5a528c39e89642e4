/*
 * Lists the capability groups that can be switched on or off, each tied to a preference key and a
 * default state.
 */
package cloud.velnoria.node

enum class CapabilityGroup(val preferenceKey: String, val defaultEnabled: Boolean) {
    /**
     * Only this group starts enabled; every other group defaults to off.
     */
    DEVICE_STATUS("capability_device_status", true),
    LOCATION("capability_location", false),
    NOTIFICATIONS("capability_notifications", false),
    AUDIO_CONTROL("capability_audio_control", false),
    VIBRATION("capability_vibration", false),
    APP_LAUNCH("capability_app_launch", false),
    FLASHLIGHT("capability_flashlight", false),
    SCREEN_CAPTURE("capability_screen_capture", false),
    UI_OBSERVE("capability_ui_observe", false),
    UI_CONTROL("capability_ui_control", false);
}
