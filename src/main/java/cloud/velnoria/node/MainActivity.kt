/*
 * Builds one scrolling form in code and drives three flows from it, each writing into its own text
 * line. Sign-in reads the address, email and password fields, runs AccountApi sign-in and device
 * listing on a background thread, and posts the result or the error back through runOnUiThread.
 * Screen control reads ScreenControl.get(this).view(), and the changed receiver, registered only
 * between onStart and onStop, redraws that status whenever ACTION_CHANGED arrives. The update
 * check uses AndroidUpdateManager to check, download and verify off the main thread, then launches
 * the installer on it.
 */
package cloud.velnoria.node

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * The launcher: signs in to the ADC account and lists its devices, shows and toggles screen
 * control for this phone, and installs the service's verified update.
 */
class MainActivity : Activity() {
  private lateinit var palette: MobilePalette
  private lateinit var address: MobileFormField
  private lateinit var email: MobileFormField
  private lateinit var password: MobileFormField
  private lateinit var account: TextView
  private lateinit var screen: TextView
  private lateinit var screenButton: Button
  private lateinit var update: TextView
  /**
   * The status line redraws through this receiver only while the activity is started;
   * toggleScreenControl depends on it to show the new state.
   */
  private val changed = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = showScreenControl()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    palette = MobilePalette(this)
    address = MobileFormField(this, getString(R.string.adc_address), type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    email = MobileFormField(this, getString(R.string.email), type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    password = MobileFormField(this, getString(R.string.password), type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    account = line()
    screen = line()
    update = line()
    val signIn = button(getString(R.string.sign_in)) { signIn() }
    signIn.setCompoundDrawablesRelativeWithIntrinsicBounds(MobileGlyph.ACCOUNT.drawable(palette.accent), null, null, null)
    screenButton = button("") { toggleScreenControl() }
    val checkUpdate = button(getString(R.string.check_update)) { checkUpdate() }
    // 16 dp in pixels; at density 2.75 this gives 44.
    val padding = (16 * resources.displayMetrics.density).toInt()
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(padding, padding, padding, padding)
      // The views are added in screen order, and MainActivityTest takes the first three
      // MobileFormFields in this order as address, email and password.
      listOf(address, email, password, signIn, account, screen, screenButton, checkUpdate, update).forEach(::addView)
    }
    setContentView(ScrollView(this).apply { setBackgroundColor(palette.canvas); addView(column) })
  }

  override fun onStart() {
    super.onStart()
    val filter = IntentFilter(ScreenControl.ACTION_CHANGED)
    // From Android 13 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps other
    // apps from delivering ACTION_CHANGED to this receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(changed, filter, RECEIVER_NOT_EXPORTED) else registerReceiver(changed, filter)
    // Changes made while the activity was stopped were not received, so the status is redrawn once
    // here.
    showScreenControl()
  }

  override fun onStop() {
    unregisterReceiver(changed)
    super.onStop()
  }

  private fun line() = TextView(this).apply { setTextColor(palette.ink); textSize = 16f }

  private fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; setOnClickListener { action() } }

  private fun signIn() {
    val fields = listOf(address, email, password)
    // Because let is inlined, this return leaves signIn itself: only the first blank field gets
    // the required error, and no request is sent.
    fields.firstOrNull { it.input.text.isNullOrBlank() }?.let { it.showError(getString(R.string.required)); return }
    // Destructuring needs fields to hold exactly these three, in this order; values are trimmed
    // but the blank check above ran on the untrimmed text.
    val (origin, mail, secret) = fields.map { it.input.text.toString().trim() }
    thread {
      try {
        // Network calls run on a plain thread, and every view change goes back through
        // runOnUiThread.
        val session = AccountApi(origin).signIn(mail, secret)
        val labels = AccountApi(session.origin, session.token).devices().map { it.optString("label") }
        val shown = (listOf(getString(R.string.signed_in, session.me.getJSONObject("user").optString("email"))) + labels).joinToString("\n")
        runOnUiThread { account.text = shown }
      } catch (e: AccountApiException) {
        runOnUiThread { password.showError(e.message.orEmpty()) }
      } catch (e: Exception) {
        runOnUiThread { address.showError(e.message.orEmpty()) }
      }
    }
  }

  private fun showScreenControl() {
    val state = ScreenControl.get(this).view()
    val paused = state.getBoolean("paused")
    // Paused takes precedence over mode, and any mode not listed here shows the idle text.
    screen.setText(
      if (paused) R.string.screen_paused else when (state.getString("mode")) {
        "waiting" -> R.string.screen_waiting
        "using" -> R.string.screen_using
        "handing_back" -> R.string.screen_handing_back
        "released" -> R.string.screen_released
        "interrupted" -> R.string.screen_interrupted
        else -> R.string.screen_idle
      },
    )
    screenButton.setText(if (paused) R.string.screen_resume else R.string.screen_takeover)
  }

  private fun toggleScreenControl() {
    val control = ScreenControl.get(this)
    try {
      // Nothing is redrawn here; the new state reaches the screen line through the changed
      // receiver.
      if (control.view().getBoolean("paused")) control.resume() else control.takeover()
    } catch (e: CapabilityException) {
      screen.text = e.message
    }
  }

  private fun checkUpdate() {
    // The check needs only the address field, so it works without signing in.
    val origin = address.input.text.toString().trim()
    val manager = AndroidUpdateManager(this)
    thread {
      try {
        val release = manager.check(origin)
        // A null release means no newer version is offered.
        if (release == null) {
          runOnUiThread { update.setText(R.string.update_none) }
        } else {
          val apk = manager.downloadAndVerify(release)
          // The installer is started on the main thread; when install permission is missing, the
          // unknown-sources settings screen is opened instead.
          runOnUiThread {
            try {
              manager.launchInstaller(apk)
            } catch (e: InstallPermissionRequiredException) {
              startActivity(manager.installPermissionIntent())
            }
          }
        }
      } catch (e: Exception) {
        // A failure in check, download or verification is shown as its message on the update line.
        runOnUiThread { update.text = e.message }
      }
    }
  }
}
