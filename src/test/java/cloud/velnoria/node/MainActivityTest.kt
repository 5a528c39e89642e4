/*
 * Runs MainActivity under Robolectric against an AdcStandIn that holds Ada and one device paired
 * as Pixel. The test finds views by walking the window's view tree, fills in the form, and checks
 * sign-in in two passes: first with an empty email, then complete. Since sign-in finishes on a
 * background thread, the test polls while idling the main looper. It then toggles screen control
 * and checks that the status line follows.
 */
package cloud.velnoria.node

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cloud.velnoria.node.stubs.AdcStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app here: MainActivity under Robolectric, against the ADC stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Flattens the tree depth-first, parent before children, so filterIsInstance keeps the layout
     * order.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

    @Test
    fun signsInListsDevicesAndTakesTheScreenOverAndBack() {
        // Screen control state is reset before and after the test, so the test starts idle and
        // leaves no paused state behind.
        resetScreenControl()
        AdcStandIn().use { adc ->
            adc.addAccount("Ada", "ada@example.com", "correct-horse")
            val owner = AccountApi(adc.origin).signIn("ada@example.com", "correct-horse")
            adc.redeemPairingCode(AccountApi(owner.origin, owner.token).pairingCode(), "Pixel")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val views = activity.window.decorView.tree()
            val (address, email, password) = views.filterIsInstance<MobileFormField>()
            fun button(label: Int) = views.filterIsInstance<Button>().single { it.text == activity.getString(label) }
            fun lines() = views.filterIsInstance<TextView>().map { it.text.toString() }

            address.input.setText(adc.origin)
            password.input.setText("correct-horse")
            button(R.string.sign_in).performClick()
            // With email blank, the required error appears on email and no request is made.
            assertEquals(activity.getString(R.string.required), email.box.error)
            email.input.setText("ada@example.com")
            button(R.string.sign_in).performClick()
            // The result is posted from a background thread, so the loop idles the main looper
            // every 20 ms until Pixel appears or 10 s have passed.
            val deadline = System.currentTimeMillis() + 10_000
            while (lines().none { "Pixel" in it } && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(lines().any { it == "Signed in as ada@example.com\nPixel" })

            assertTrue(activity.getString(R.string.screen_idle) in lines())
            button(R.string.screen_takeover).performClick()
            // Idling delivers the changed broadcast that redraws the status line.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.getString(R.string.screen_paused) in lines())
            button(R.string.screen_resume).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.getString(R.string.screen_idle) in lines())
        }
        resetScreenControl()
    }
}
