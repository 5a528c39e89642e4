package cloud.velnoria.node

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

internal fun screenDisplayMetrics(context: Context): DisplayMetrics {
    val windowManager = context.getSystemService(WindowManager::class.java)
    // Copy, so density comes from resources and the shared resources metrics are not mutated.
    val metrics = DisplayMetrics().apply { setTo(context.resources.displayMetrics) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On R and later, the largest window bounds replace only the pixel size.
        val bounds: Rect = windowManager.maximumWindowMetrics.bounds
        metrics.widthPixels = bounds.width()
        metrics.heightPixels = bounds.height()
        return metrics
    }
    @Suppress("DEPRECATION")
    windowManager.defaultDisplay.getRealMetrics(metrics)
    return metrics
}
