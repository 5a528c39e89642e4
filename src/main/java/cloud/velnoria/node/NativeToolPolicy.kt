/*
 * Maps a native tool name to the capability group it belongs to. The status tools for audio,
 * display, device info and storage all fall under DEVICE_STATUS.
 */
package cloud.velnoria.node

internal object NativeToolPolicy {
    fun group(tool: String): CapabilityGroup =
        when (tool) {
            "audio.status" -> CapabilityGroup.DEVICE_STATUS
            "device.vibrate" -> CapabilityGroup.VIBRATION
            "flashlight.set", "flashlight.status" -> CapabilityGroup.FLASHLIGHT
            "device.info.get", "device.storage.get" -> CapabilityGroup.DEVICE_STATUS
            "app.open" -> CapabilityGroup.APP_LAUNCH
            "display.status" -> CapabilityGroup.DEVICE_STATUS
            "audio.volume.set" -> CapabilityGroup.AUDIO_CONTROL
            else -> throw IllegalArgumentException("Unknown native tool: $tool")
        }
}
