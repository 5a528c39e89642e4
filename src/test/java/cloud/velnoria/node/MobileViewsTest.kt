/*
 * Checks the hand-built view helpers under Robolectric. For MobileFormField it checks label
 * linking, the password toggle, the input length cap, the form_field tag and clearing of errors on
 * typing. For MobileGlyph it checks that drawing gives one stroked path in the requested colour.
 * For MobilePalette it checks that the colours follow the night qualifier. screenDisplayMetrics is
 * checked to take size from the window bounds and density from resources, without changing the
 * shared metrics object.
 */
package cloud.velnoria.node

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.InputType
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileViewsTest {
    @Test
    fun formFieldLinksLabelTogglesPasswordAndClearsErrorOnTyping() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // TextInputLayout needs a Material theme, so the app theme is applied before any field is
        // built.
        activity.setTheme(R.style.Theme_VelnoRiaCloud)
        val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val field = MobileFormField(activity, "Password", value = "x".repeat(200), type = password)
        // The first child is the label, whose labelFor points at the input's id.
        assertEquals(field.input.id, (field.getChildAt(0) as TextView).labelFor)
        assertEquals(TextInputLayout.END_ICON_PASSWORD_TOGGLE, field.box.endIconMode)
        assertEquals(TextInputLayout.END_ICON_NONE, MobileFormField(activity, "Name").box.endIconMode)
        // The 200-character value is cut to 128 characters.
        assertEquals(128, field.input.text!!.length)
        // The input carries its field under R.id.form_field, so code holding the EditText can
        // reach its MobileFormField.
        assertSame(field, field.input.getTag(R.id.form_field))
        field.showError("Wrong password")
        assertEquals("Wrong password", field.box.error)
        field.input.setText("y")
        // Typing clears the error that showError set.
        assertNull(field.box.error)
    }

    @Test
    fun glyphDrawsItsPathInTheGivenColour() {
        val canvas = Canvas()
        MobileGlyph.ACCOUNT.drawable(Color.RED).apply { setBounds(0, 0, 48, 48) }.draw(canvas)
        val paint = shadowOf(canvas).getDrawnPathPaint(0)
        // The shadow canvas records exactly one path, drawn with a stroke paint in the given
        // colour.
        assertEquals(1, shadowOf(canvas).pathPaintHistoryCount)
        assertEquals(Color.RED, paint.color)
        assertEquals(Paint.Style.STROKE, paint.style)
    }

    @Test
    fun paletteFollowsNightMode() {
        val context = RuntimeEnvironment.getApplication()
        MobilePalette(context).let { assertFalse(it.dark); assertEquals(Color.parseColor("#F4F6F3"), it.canvas) }
        // The night qualifier switches the palette to dark with a different canvas colour.
        RuntimeEnvironment.setQualifiers("+night")
        MobilePalette(context).let { assertTrue(it.dark); assertEquals(Color.parseColor("#101714"), it.canvas) }
    }

    @Test
    fun displayMetricsTakeWindowSizeAndResourceDensityWithoutMutatingResources() {
        val context = RuntimeEnvironment.getApplication()
        // The shared metrics are set to marker values, so the asserts can tell window size from
        // resource fields; shared width still being 1 shows the result is a separate object.
        val shared = context.resources.displayMetrics.apply { widthPixels = 1; density = 2.75f }
        val metrics = screenDisplayMetrics(context)
        val bounds = context.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        assertEquals(bounds.width(), metrics.widthPixels)
        assertEquals(bounds.height(), metrics.heightPixels)
        assertEquals(2.75f, metrics.density)
        assertEquals(1, shared.widthPixels)
    }
}
