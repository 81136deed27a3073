/*
 * Builds a recovery screen entirely in code for a failure described by an optional throwable and a
 * stage string. The stage picks the title and whether a webview hint is shown, and two buttons run
 * the supplied retry and browser callbacks. The diagnostics report is computed once into details
 * by AppRecoveryDiagnostics and is both displayed and copyable. Colors are fixed at construction
 * from the night-mode flag, and every size passes through dp. Callers attach root to their window,
 * and it pads itself by the system window insets.
 */
package family.wari.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.math.roundToInt

class AppRecovery(
    private val activity: Activity,
    throwable: Throwable?,
    stage: String,
    onRetry: () -> Unit,
    onBrowser: () -> Unit,
) {
    /**
     * True only when the night bits equal UI_MODE_NIGHT_YES, so an undefined night mode falls back
     * to the light palette. Each color below picks its dark or light value from this flag.
     */
    private val dark = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    private val canvas = color(if (dark) "#101E21" else "#F5F7F5")
    private val surface = color(if (dark) "#22383C" else "#E8EFEB")
    private val text = color(if (dark) "#ECF4F1" else "#24444B")
    private val muted = color(if (dark) "#AFBFBA" else "#647B75")
    private val accent = color(if (dark) "#A3CFBF" else "#1C5360")
    private val onAccent = color(if (dark) "#12352E" else "#FFFFFF")
    /**
     * Computed once at construction, so the on-screen report and the clipboard copy always match.
     * Build fields that may be null become empty strings, which the formatter prints as unknown.
     */
    val details: String = AppRecoveryDiagnostics.format(
        version = BuildConfig.VERSION_NAME,
        android = Build.VERSION.RELEASE.orEmpty(),
        sdk = Build.VERSION.SDK_INT,
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
        stage = stage,
        error = throwable,
    )

    /**
     * isFillViewport stretches the content to at least the viewport height, so CENTER_VERTICAL can
     * center a short page while a tall one still scrolls.
     */
    val root: ScrollView = ScrollView(activity).apply {
        isFillViewport = true
        setBackgroundColor(canvas)
        isVerticalScrollBarEnabled = false
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(28), dp(32), dp(28), dp(32))
            addView(label(R.string.app_name, 15f, true).apply { setTextColor(accent) }, lp(top = 0, bottom = 16))
            addView(
                label(
                    if (stage.startsWith("webview-renderer")) {
                        R.string.app_recovery_page_title
                    } else {
                        R.string.app_recovery_title
                    },
                    27f,
                    true,
                ),
                lp(top = 0, bottom = 12),
            )
            addView(label(R.string.app_recovery_body, 16f, false).apply { setTextColor(muted) }, lp(top = 0, bottom = 24))
            // The hint box appears only for webview stages that are not renderer ones: a stage
            // such as webview-load gets it, while webview-renderer-gone and startup do not.
            if (stage.startsWith("webview") && !stage.startsWith("webview-renderer")) {
                addView(
                    label(R.string.app_recovery_webview_hint, 15f, false).apply {
                        setTextColor(muted)
                        background = rounded(surface)
                        setPadding(dp(16), dp(16), dp(16), dp(16))
                    },
                    lp(top = 0, bottom = 24),
                )
            }
            addView(button(R.string.retry, primary = true, onRetry), lp(top = 0, bottom = 12))
            addView(button(R.string.open_browser, primary = false, onBrowser), lp(top = 0, bottom = 24))
            addView(label(R.string.app_recovery_help, 14f, false).apply { setTextColor(muted) }, lp(top = 0, bottom = 8))
            // Copies details as plain text under the app_recovery_details label. A
            // RuntimeException from the clipboard call shows a failure toast instead of escaping
            // the click handler.
            addView(button(R.string.app_recovery_copy, primary = false) {
                try {
                    activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                        ClipData.newPlainText(activity.getString(R.string.app_recovery_details), details),
                    )
                    Toast.makeText(activity, R.string.app_recovery_copied, Toast.LENGTH_SHORT).show()
                } catch (error: RuntimeException) {
                    Toast.makeText(activity, R.string.app_recovery_copy_failed, Toast.LENGTH_SHORT).show()
                }
            }, lp(top = 0, bottom = 12))
            // The full report is shown as selectable monospace text, so parts of it can also be
            // copied by hand.
            addView(TextView(activity).apply {
                text = details
                textSize = 12f
                setTextColor(muted)
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                setPadding(dp(4), dp(8), dp(4), dp(8))
            }, lp(top = 0, bottom = 0))
        }
        addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Applies the system window insets as padding on the scroll view and then consumes them,
        // so children do not receive them again and the content stays clear of the system bars.
        setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            insets.consumeSystemWindowInsets()
        }
    }

    /**
     * Every label starts in the shared text color, and callers recolor muted text after this
     * returns. strong picks the medium sans-serif family rather than a bold style.
     */
    private fun label(resource: Int, size: Float, strong: Boolean) = TextView(activity).apply {
        setText(resource)
        textSize = size
        setTextColor(this@AppRecovery.text)
        typeface = Typeface.create(if (strong) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        setLineSpacing(dp(3).toFloat(), 1f)
        includeFontPadding = false
    }

    /**
     * Primary buttons use accent fill with onAccent text, and the others use surface fill with
     * accent text. Both minHeight and minimumHeight are set to 52dp, and clearing
     * stateListAnimator removes the default press animation.
     */
    private fun button(resource: Int, primary: Boolean, action: () -> Unit) = Button(activity).apply {
        setText(resource)
        textSize = 15f
        isAllCaps = false
        setTextColor(if (primary) onAccent else accent)
        background = rounded(if (primary) accent else surface)
        minHeight = dp(52)
        minimumHeight = dp(52)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        stateListAnimator = null
        setOnClickListener { action() }
    }

    /**
     * Margins are given in dp and converted here, so callers pass values like bottom = 24 rather
     * than pixels.
     */
    private fun lp(top: Int, bottom: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply {
        topMargin = dp(top)
        bottomMargin = dp(bottom)
    }

    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    /**
     * Scales by display density and rounds to whole pixels, for example 28 at density 2.75 gives
     * 77.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).roundToInt()

    private fun color(value: String) = Color.parseColor(value)
}
