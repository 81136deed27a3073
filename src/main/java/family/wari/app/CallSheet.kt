package family.wari.app

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * What the call setup guide and the calls settings sheet share: one reused dialog, centred and
 * sized to the screen, rebuilt from a state, with the theme's colours and the rounded text and
 * button views the sheets are made of.
 */
abstract class CallSheet<S : Any>(
    protected val activity: Activity,
    private val outsideTouchCloses: Boolean,
    private val dismissed: () -> Unit,
) {
    protected var dark = false
    protected var state: S? = null
    protected val dialog = Dialog(activity)

    val isShowing get() = dialog.isShowing

    protected val surface get() = Color.parseColor(if (dark) "#18292D" else "#FFFFFF")
    protected val primaryText get() = Color.parseColor(if (dark) "#ECF4F1" else "#24444B")
    protected val secondaryText get() = Color.parseColor(if (dark) "#AFBFBA" else "#647B75")
    protected val green get() = Color.parseColor(if (dark) "#A3CFBF" else "#1C5360")
    protected val greenBackground get() = if (dark) Color.parseColor("#12352E") else Color.WHITE

    init {
        // Must run before any content is set, and render() sets content, so it stays in init.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    fun show(value: S, isDark: Boolean) {
        state = value
        dark = isDark
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(outsideTouchCloses)
        // Fires on every dismissal: back press (cancelable), dismiss(), and outside touches only
        // where they close the sheet.
        dialog.setOnDismissListener { dismissed() }
        render()
        dialog.show()
        // Sizing runs after show() and again on every update while showing, so each shown window
        // gets the current width and dim.
        layout()
    }

    fun update(value: S, isDark: Boolean) {
        // States are data classes, so an equal state with the same theme skips rebuilding the
        // views.
        if (value == state && isDark == dark) return
        state = value
        dark = isDark
        render()
        if (isShowing) layout()
    }

    fun dismiss() = dialog.dismiss()

    fun reflow() {
        if (isShowing) layout()
    }

    /** Builds the dialog's content from the current state. */
    protected abstract fun render()

    /**
     * Rounds to the nearest pixel, e.g. dp(24) at density 2.625 is 63.
     */
    protected fun dp(value: Int) =
        (value * activity.resources.displayMetrics.density).roundToInt()

    protected fun background(fill: Int, radius: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
    }

    private fun layout() {
        val maxWidth = dp(500)
        val free = activity.resources.displayMetrics.widthPixels - dp(32)
        dialog.window?.apply {
            // A transparent window background leaves only the rounded scroll background visible.
            setBackgroundDrawableResource(android.R.color.transparent)
            // Width leaves 16dp each side, capped at 500dp. Example: 1080px wide at density 2.625
            // gives free 996 and cap 1313, so 996px.
            setLayout(min(free, maxWidth), WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            val layout = attributes
            layout.height = WindowManager.LayoutParams.WRAP_CONTENT
            layout.dimAmount = 0.45F
            attributes = layout
        }
    }

    protected fun text(value: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            setIncludeFontPadding(false)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setLineSpacing(dp(3).toFloat(), 1F)
        }

    protected fun button(
        fill: Int,
        green: Int,
        label: String,
        emphasized: Boolean,
        enabled: Boolean,
        action: () -> Unit,
    ) = Button(activity).apply {
        text = label
        textSize = 15F
        isAllCaps = false
        minHeight = dp(48)
        // A disabled button is dimmed to 0.6.
        isEnabled = enabled
        alpha = if (isEnabled) 1F else 0.6F
        // The emphasized button swaps colours: green fill with text in the fill colour.
        setTextColor(if (emphasized) fill else green)
        background = RippleDrawable(
            ColorStateList.valueOf(0x22777777),
            background(if (emphasized) green else Color.TRANSPARENT, 12),
            null,
        )
        setPadding(dp(12), dp(12), dp(12), dp(12))
        setOnClickListener { action() }
    }
}
