/*
 * Chooses the app's colours from the night-mode bit of the current configuration. Each colour has
 * a dark value and a light value, except the last three controller colours, which are the same in
 * both modes.
 */
package cloud.velnoria.node

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

internal class MobilePalette(context: Context) {
    /**
     * uiMode is masked down to its night bits, so UI_MODE_NIGHT_NO or an undefined value both give
     * the light colours.
     */
    val dark =
        context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    val canvas = Color.parseColor(if (dark) "#101714" else "#F4F6F3")
    val surface = Color.parseColor(if (dark) "#1C2520" else "#FFFFFF")
    val ink = Color.parseColor(if (dark) "#E7EEE8" else "#17231D")
    val muted = Color.parseColor(if (dark) "#A0AFA5" else "#6B7870")
    val accent = Color.parseColor(if (dark) "#8ED8B4" else "#087A5B")
    val tonal = Color.parseColor(if (dark) "#2B4437" else "#E4F0E8")
    val line = Color.parseColor(if (dark) "#303C34" else "#EDF0EB")
    val outline = Color.parseColor(if (dark) "#435449" else "#D5DDD6")
    val danger = Color.parseColor(if (dark) "#FFB4A8" else "#B33F32")
    val controller = Color.parseColor(if (dark) "#203D31" else "#183E31")
    val onController = Color.parseColor("#F3FAF4")
    val controllerMuted = Color.parseColor("#B5D1BF")
    val controllerAction = Color.parseColor("#B5E7C8")
}
