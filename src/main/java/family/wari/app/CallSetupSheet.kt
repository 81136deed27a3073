package family.wari.app

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min
import kotlin.math.roundToInt

class CallSetupSheet(
    private val activity: Activity,
    private val primary: () -> Unit,
    private val skip: () -> Unit,
    private val later: () -> Unit,
    private val appSettings: () -> Unit,
    private val powerSettings: () -> Unit,
    private val dismissed: () -> Unit,
) {
    data class State(
        val step: CallSetupPolicy.Step,
        val title: String,
        val body: String,
        val primaryLabel: String,
        val status: String,
        val busy: Boolean = false,
        val canSkip: Boolean = false,
        val phoneButtons: Boolean = false,
    )

    private var dark = false
    private var state: State? = null
    private val dialog = Dialog(activity)

    val hasFocus get() : Boolean = dialog.window?.decorView?.hasWindowFocus() == true
    val isShowing get() = dialog.isShowing

    init {
        // Must run before any content is set, and render() sets content, so it stays in init.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    fun show(value: State, isDark: Boolean) {
        state = value
        dark = isDark
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        // Fires on every dismissal: back press (cancelable) and dismiss(), but not outside
        // touches.
        dialog.setOnDismissListener { dismissed() }
        render()
        dialog.show()
        // Sizing runs after show() and again on every update while showing, so each shown window
        // gets the current width and dim.
        layout()
    }

    fun update(value: State, isDark: Boolean) {
        // State is a data class, so an equal state with the same theme skips rebuilding the views.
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

    /**
     * Rounds to the nearest pixel, e.g. dp(24) at density 2.625 is 63.
     */
    private fun dp(value: Int) =
        (value * activity.resources.displayMetrics.density).roundToInt()

    private fun background(fill: Int, radius: Int) = GradientDrawable().apply {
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

    private fun render() {
        // With no state nothing is built, so the dialog keeps its previous content.
        val state = state ?: return
        val surface = Color.parseColor(if (dark) "#18292D" else "#FFFFFF")
        val primaryText = Color.parseColor(if (dark) "#ECF4F1" else "#24444B")
        val secondaryText = Color.parseColor(if (dark) "#AFBFBA" else "#647B75")
        val green = Color.parseColor(if (dark) "#A3CFBF" else "#1C5360")
        val greenBackground = if (dark) Color.parseColor("#12352E") else Color.WHITE
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(20))
        }

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        column.addView(
            text(state.title, 23F, primaryText, bold = true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(0) },
        )
        column.addView(
            text(state.body, 15F, secondaryText),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) },
        )
        if (state.status.isNotEmpty()) {
            column.addView(
                text(state.status, 13F, primaryText),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
            )
        }
        if (state.phoneButtons) {
            column.addView(
                button(state, greenBackground, green, activity.getString(R.string.calls_open_app_controls), emphasized = false, action = appSettings),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
            )
            column.addView(
                button(state, greenBackground, green, activity.getString(R.string.calls_open_power_controls), emphasized = false, action = powerSettings),
                LinearLayout.LayoutParams(-1, -2),
            )
        }
        column.addView(
            button(state, greenBackground, green, state.primaryLabel, emphasized = true, action = primary),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) },
        )
        if (state.canSkip) {
            column.addView(
                button(state, greenBackground, green, activity.getString(R.string.calls_setup_keep_choices), emphasized = false, action = skip),
                LinearLayout.LayoutParams(-1, -2),
            )
        }
        // Always enabled so the user can leave even while a step is busy.
        column.addView(
            button(state, greenBackground, green, activity.getString(R.string.calls_not_now), emphasized = false, alwaysEnabled = true, action = later),
            LinearLayout.LayoutParams(-1, -2),
        )

        val scroll = ScrollView(activity).apply {
            background = background(surface, 24)
            // Clips the content to the rounded background so corners stay round while scrolling.
            clipToOutline = true
            isFillViewport = false
            addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Each render replaces the whole view tree on the one reused dialog.
        dialog.setContentView(scroll)
    }

    private fun text(value: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            setIncludeFontPadding(false)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setLineSpacing(dp(3).toFloat(), 1F)
        }

    private fun button(
        state: State,
        fill: Int,
        green: Int,
        label: String,
        emphasized: Boolean,
        alwaysEnabled: Boolean = false,
        action: () -> Unit,
    ) = Button(activity).apply {
        text = label
        textSize = 15F
        isAllCaps = false
        minHeight = dp(48)
        // While busy, every button but alwaysEnabled ones is disabled and dimmed to 0.6.
        isEnabled = alwaysEnabled || !state.busy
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
