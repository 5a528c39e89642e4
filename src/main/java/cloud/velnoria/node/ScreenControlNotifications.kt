/*
 * Decides whether the screen control notification is shown as promoted ongoing, and checks whether
 * the system actually promoted it. The state passed in has the shape produced by
 * ScreenControl.view.
 */
package cloud.velnoria.node

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import org.json.JSONObject

/** Requests promoted ongoing display on API 36 and later; older releases keep the notification unchanged. */
object ScreenControlNotifications {
  const val ID = 4102

  /**
   * Interrupted or released sessions still count as active while pendingActions is above zero.
   */
  fun active(state: JSONObject): Boolean = state.optString("mode") in
    setOf("using", "waiting", "handing_back") || state.optInt("pendingActions") > 0

  fun promote(context: Context, notification: Notification, state: JSONObject): Notification =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA || !active(state)) notification else {
      val manager = context.getSystemService(NotificationManager::class.java)
      if (!manager.canPostPromotedNotifications()) return notification
      // The stopping chip for interrupted is reached only with pending actions, since that mode
      // alone is not active.
      val chip = when (state.optString("mode")) {
        "using" -> R.string.indicator_chip_using
        "handing_back", "interrupted" -> R.string.indicator_chip_stopping
        else -> R.string.indicator_chip_waiting
      }
      // Rebuilds from the existing notification so its content is kept, adding only the promotion
      // request and chip text.
      Notification.Builder.recoverBuilder(context, notification)
        .addExtras(Bundle().apply { putBoolean("android.requestPromotedOngoing", true) })
        .setShortCriticalText(context.getString(chip))
        .build()
    }

  /**
   * True only if the notification with ID shows both the promoted and ongoing flags. Any failure
   * while reading active notifications yields false.
   */
  fun isPromoted(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA && runCatching {
    context.getSystemService(NotificationManager::class.java).activeNotifications.any {
      it.id == ID && it.notification.flags and Notification.FLAG_PROMOTED_ONGOING != 0 &&
        it.notification.flags and Notification.FLAG_ONGOING_EVENT != 0
    }
  }.getOrDefault(false)
}
