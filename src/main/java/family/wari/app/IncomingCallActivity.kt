/*
 * Shows an incoming-call screen over the lock screen for the call that
 * PendingCallActions.peekScreen accepts from the launching intent, and closes at once when it
 * accepts none. onCreate and onNewIntent both go through show(), which stores the call, rebuilds
 * the views for the current theme and lock state, and restarts a once-a-second watch on the main
 * handler; onDestroy cancels that watch. Both buttons end in forward(), which asks
 * PendingCallActions.screenAction for the target intent, sends it and finishes the activity
 * whether or not sending worked.
 */
package family.wari.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The full-screen incoming-call screen, opened by the notification's full-screen intent over the
 * lock screen. It only forwards: Answer opens MainActivity and Decline goes to CallDeclineReceiver,
 * both through PendingCallActions so the screen's nonce is checked once more.
 */
class IncomingCallActivity : Activity() {
    /**
     * Runs the watch on the main looper, so finish() is called on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by show(). While it is null the watch returns without posting itself again.
     */
    private var message: CallPushMessage? = null

    /** Closes the screen once the call expires or its notification is gone (ended or declined). */
    private val watch = object : Runnable {
        override fun run() {
            val call = message ?: return
            // If the notification lookup throws, the call counts as still showing, so a failing
            // lookup alone never closes the screen and only expiry does.
            val showing = try {
                IncomingCallNotifications(this@IncomingCallActivity).isShowing(call.callId)
            } catch (_: RuntimeException) {
                true
            }
            // expiresAt is in seconds, so the clock is divided down: at 12,345,678 ms the clock
            // reads 12,345 s, and a call with expiresAt 12,345 closes the screen now.
            if (call.expiresAt <= System.currentTimeMillis() / 1_000 || !showing) finish()
            else handler.postDelayed(this, 1_000)
        }
    }

    /**
     * Masks uiMode to its night bits. It is read on each content() build, so a rebuild picks up
     * the current theme.
     */
    private val dark get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The call fills the screen; the app's action bar has nothing to offer here.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases get the same
        // effect from window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // forward() reads intent later, so storing the newest one makes the buttons act on the
        // call now shown, not the first.
        setIntent(intent)
        show(intent)
    }

    override fun onDestroy() {
        handler.removeCallbacks(watch)
        super.onDestroy()
    }

    private fun show(intent: Intent) {
        // When no call is accepted the screen finishes before any content is set.
        val call = PendingCallActions.peekScreen(this, intent) ?: return finish()
        message = call
        setContentView(content(locked()))
        // Removing first keeps a single pending watch even when a new intent arrives while one is
        // queued.
        handler.removeCallbacks(watch)
        handler.postDelayed(watch, 1_000)
    }

    /**
     * If the keyguard lookup throws, the phone counts as unlocked, so Answer forwards at once.
     */
    private fun locked(): Boolean = try {
        getSystemService(KeyguardManager::class.java).isKeyguardLocked
    } catch (_: RuntimeException) {
        false
    }

    /** Answering needs the phone unlocked, so a locked screen first asks for the unlock. */
    private fun answer() {
        if (!locked()) return forward(PendingCallActions.ACTION_ANSWER)
        try {
            // Only a successful unlock forwards. A cancelled or failed request leaves the screen
            // open for another try.
            getSystemService(KeyguardManager::class.java).requestDismissKeyguard(this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() = forward(PendingCallActions.ACTION_ANSWER)
                })
        } catch (_: RuntimeException) {
            // If the request itself throws, answering goes ahead without the unlock.
            forward(PendingCallActions.ACTION_ANSWER)
        }
    }

    private fun forward(action: String) {
        // A null target means nothing is sent, but the screen still finishes below.
        val target = PendingCallActions.screenAction(this, intent, action)
        try {
            // The answer target is started as an activity and any other target is broadcast. Send
            // failures are swallowed, so finish() always runs.
            if (target != null && action == PendingCallActions.ACTION_ANSWER) startActivity(target)
            else if (target != null) sendBroadcast(target)
        } catch (_: RuntimeException) {
        }
        finish()
    }

    private fun content(locked: Boolean) = LinearLayout(this).apply {
        val canvas = color(if (dark) "#101E21" else "#F5F7F5")
        val surface = color(if (dark) "#22383C" else "#E8EFEB")
        val text = color(if (dark) "#ECF4F1" else "#24444B")
        val muted = color(if (dark) "#AFBFBA" else "#647B75")
        val accent = color(if (dark) "#A3CFBF" else "#1C5360")
        val onAccent = color(if (dark) "#12352E" else "#FFFFFF")
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(canvas)
        setPadding(dp(28), dp(32), dp(28), dp(32))
        addView(label(R.string.incoming_call_screen_title, 15f, accent, strong = true), lp(bottom = 12))
        addView(label(R.string.incoming_call_caller, 30f, text, strong = true), lp(bottom = 12))
        // When locked, this hint takes 8dp and the unlock hint below carries the 40dp, so the gap
        // above the buttons is 40dp either way.
        addView(label(R.string.incoming_call_screen_hint, 16f, muted), lp(bottom = if (locked) 8 else 40))
        if (locked) addView(label(R.string.incoming_call_unlock_hint, 15f, muted), lp(bottom = 40))
        addView(LinearLayout(this@IncomingCallActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 splits the row evenly between the two buttons, and the two
            // 8dp margins leave 16dp between them.
            addView(button(R.string.incoming_call_decline, accent, surface) {
                forward(PendingCallActions.ACTION_DECLINE)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
            addView(button(R.string.incoming_call_answer, onAccent, accent) { answer() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
        }, lp(bottom = 0))
    }

    private fun label(resource: Int, size: Float, color: Int, strong: Boolean = false) = TextView(this).apply {
        setText(resource)
        textSize = size
        gravity = Gravity.CENTER
        setTextColor(color)
        typeface = Typeface.create(if (strong) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
    }

    private fun button(resource: Int, textColor: Int, fill: Int, action: () -> Unit) = Button(this).apply {
        setText(resource)
        textSize = 16f
        isAllCaps = false
        setTextColor(textColor)
        background = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(28).toFloat()
        }
        // The TextView minHeight and the View minimumHeight are both set, so the button is at
        // least 56dp tall.
        minHeight = dp(56)
        minimumHeight = dp(56)
        // Drops any state-list animation from the theme, such as a raised press elevation, leaving
        // only the flat rounded fill.
        stateListAnimator = null
        setOnClickListener { action() }
    }

    private fun lp(bottom: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = dp(bottom) }

    /**
     * Rounds to the nearest pixel, e.g. dp(28) at density 3 is 84.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private fun color(value: String) = Color.parseColor(value)
}
