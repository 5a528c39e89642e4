/*
 * Builds a labelled, outlined text field: a small caption TextView sits above a Material
 * TextInputLayout that wraps a TextInputEditText. Both the box and the edit text are created from
 * one themed context and coloured from a MobilePalette, so they follow the device's light or dark
 * mode. The constructor decides the input type, the length limit and whether the field is
 * single-line, and it sets the starting text. showError puts a message on the box and focuses the
 * input. The next change to the text clears that message again.
 */
package cloud.velnoria.node

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

internal class MobileFormField(
    context: Context,
    label: String,
    value: String = "",
    type: Int = InputType.TYPE_CLASS_TEXT,
    maxLength: Int = 128,
    multiline: Boolean = false,
) : LinearLayout(context) {
    private val palette = MobilePalette(context)
    /**
     * The box and the input are both created with this wrapped context, so the text-input style
     * applies to them. The caption uses the plain context and does not get that style.
     */
    private val fieldContext =
        ContextThemeWrapper(context, R.style.Widget_Adc_TextInput)

    val box =
        TextInputLayout(fieldContext).apply {
            // The hint inside the box is turned off because the caption TextView above the box
            // does the labelling.
            isHintEnabled = false
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxBackgroundColor(palette.surface)
            // State lists are matched in order and the first match wins. A disabled box therefore
            // gets line even when focused, a focused enabled box gets accent, and the empty state
            // set catches every other case with outline.
            setBoxStrokeColorStateList(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(),
                    ),
                    intArrayOf(palette.line, palette.accent, palette.outline),
                ),
            )
            boxStrokeWidth = dp(1)
            boxStrokeWidthFocused = dp(2)
            setBoxCornerRadii(
                dp(16).toFloat(),
                dp(16).toFloat(),
                dp(16).toFloat(),
                dp(16).toFloat(),
            )
            setErrorTextColor(ColorStateList.valueOf(palette.danger))
            setEndIconTintList(ColorStateList.valueOf(palette.muted))
            // With saving disabled, neither view restores its own state, so the text comes only
            // from the value argument.
            isSaveEnabled = false
        }

    val input =
        TextInputEditText(fieldContext).apply {
            background = null
            setInputType(type)
            setSingleLine(!multiline)
            if (multiline) {
                minLines = 2
                maxLines = 4
                gravity = Gravity.TOP
            }
            textSize = 16f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setTextColor(palette.ink)
            setHintTextColor(palette.muted)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            minimumHeight = dp(56)
            // Filters are set before setText, so the starting value is also cut: a 200-character
            // value with the default maxLength keeps only its first 128 characters.
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            imeOptions = EditorInfo.IME_ACTION_NEXT
            isSaveEnabled = false
            setText(value)
            setAutofillHints(
                when (type and InputType.TYPE_MASK_VARIATION) {
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS -> View.AUTOFILL_HINT_EMAIL_ADDRESS
                    InputType.TYPE_TEXT_VARIATION_PASSWORD -> View.AUTOFILL_HINT_PASSWORD
                    else -> null
                },
            )
            // The tag lets code that holds only the edit text reach the MobileFormField that owns
            // it through R.id.form_field.
            setTag(R.id.form_field, this@MobileFormField)
        }

    init {
        orientation = VERTICAL
        val labelView =
            TextView(context).apply {
                text = label
                textSize = 13f
                setTextColor(palette.muted)
                setIncludeFontPadding(false)
                // The input gets a generated id here so that labelFor can point the caption at it
                // for accessibility.
                val inputId = View.generateViewId()
                input.id = inputId
                labelFor = inputId
                setPadding(dp(4), 0, dp(4), dp(8))
            }
        addView(labelView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        box.addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Kotlin's infix and binds tighter than ==, so this masks first and then compares. Only
        // the password variation gets the show/hide toggle.
        if (type and InputType.TYPE_MASK_VARIATION ==
            InputType.TYPE_TEXT_VARIATION_PASSWORD
        ) {
            box.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
        addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        input.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Any edit clears an error set by showError, so the message goes away as soon
                    // as the user starts typing.
                    box.error = null
                }

                override fun afterTextChanged(s: Editable?) {}
            },
        )
    }

    /**
     * Multiplies by the screen density and truncates. At density 2.75, dp(16) is 44 and dp(1) is
     * 2.
     */
    private fun dp(value: Int) =
        (value * resources.displayMetrics.density).toInt()

    fun showError(message: String) {
        box.error = message
        // Focus moves to the input so the user lands on the field that failed.
        input.requestFocus()
    }
}
