/*
 * Shows the current call-setup step as a dialog that outside touches do not close, and rebuilds
 * its whole content from a State each time render runs. The column stacks title, body, an optional
 * status line, optional app and power settings buttons, the primary action, an optional skip
 * button and a "not now" button. Each button forwards to one of the constructor callbacks. While
 * State.busy is set, only the "not now" button stays enabled, so the user can still leave during a
 * pending action.
 */
package family.wari.app

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView

class CallSetupSheet(
    activity: Activity,
    private val primary: () -> Unit,
    private val skip: () -> Unit,
    private val later: () -> Unit,
    private val appSettings: () -> Unit,
    private val powerSettings: () -> Unit,
    dismissed: () -> Unit,
) : CallSheet<CallSetupSheet.State>(activity, outsideTouchCloses = false, dismissed) {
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

    /**
     * False both when the dialog has no window yet and when its window lacks focus.
     */
    val hasFocus get() : Boolean = dialog.window?.decorView?.hasWindowFocus() == true

    override fun render() {
        // With no state set there is nothing to draw, and the dialog keeps whatever content it
        // already had.
        val state = state ?: return
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(20))
        }

        column.addView(
            text(state.title, 23F, primaryText, bold = true),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(0) },
        )
        column.addView(
            text(state.body, 15F, secondaryText),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) },
        )
        if (state.status.isNotEmpty()) {
            column.addView(
                text(state.status, 13F, primaryText),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) },
            )
        }
        if (state.phoneButtons) {
            column.addView(
                button(state, greenBackground, green, activity.getString(R.string.calls_open_app_controls), emphasized = false, action = appSettings),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) },
            )
            // The power button and every button after the primary one get no top margin, so each
            // sits directly under the button above it.
            column.addView(
                button(state, greenBackground, green, activity.getString(R.string.calls_open_power_controls), emphasized = false, action = powerSettings),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        }
        column.addView(
            button(state, greenBackground, green, state.primaryLabel, emphasized = true, action = primary),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) },
        )
        if (state.canSkip) {
            column.addView(
                button(state, greenBackground, green, activity.getString(R.string.calls_setup_keep_choices), emphasized = false, action = skip),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        }
        column.addView(
            button(state, greenBackground, green, activity.getString(R.string.calls_not_now), emphasized = false, alwaysEnabled = true, action = later),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )

        // The scroll view keeps tall content reachable. clipToOutline clips the column to the
        // background's outline, and isFillViewport false lets the sheet stay as short as its
        // content.
        val scroll = ScrollView(activity).apply {
            background = background(surface, 24)
            clipToOutline = true
            isFillViewport = false
            addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Setting the content replaces the previous view tree, so each render builds fresh views
        // instead of updating the old ones.
        dialog.setContentView(scroll)
    }

    // While busy, every button but alwaysEnabled ones is disabled.
    private fun button(
        state: State,
        fill: Int,
        green: Int,
        label: String,
        emphasized: Boolean,
        alwaysEnabled: Boolean = false,
        action: () -> Unit,
    ) = button(fill, green, label, emphasized, alwaysEnabled || !state.busy, action)
}
