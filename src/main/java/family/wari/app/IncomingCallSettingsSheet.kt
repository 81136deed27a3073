/*
 * Builds the calls settings sheet from a State snapshot, rebuilding the whole column from the top
 * on each render(). The constructor lambdas only run from button clicks. The sheet never changes
 * its own State, so after a toggle, test or setting change the caller must pass a new State
 * through update() for the text to change. Sections and buttons appear only for the flags that
 * call for them. One ScrollView is kept for the sheet's lifetime and becomes the dialog's content
 * on the first render. Later renders swap the column inside it and restore the previous scroll
 * offset.
 */
package family.wari.app

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * The calls settings sheet: whether background calls are on, how the listener is connected, and
 * every phone setting that can stop a call from ringing, each with a button to review it.
 */
class IncomingCallSettingsSheet(
    activity: Activity,
    private val toggleEnabled: () -> Unit,
    private val notifications: () -> Unit,
    private val battery: () -> Unit,
    private val microphone: () -> Unit,
    private val camera: () -> Unit,
    private val fullScreen: () -> Unit,
    private val sound: () -> Unit,
    private val enable: () -> Unit,
    close: () -> Unit,
    private val powerSaving: () -> Unit,
    private val appDetails: () -> Unit,
    private val incomingSound: () -> Unit,
    private val runTest: () -> Unit,
    private val copyDiagnostics: () -> Unit,
    private val scrollToMicrophone: () -> Unit,
) : CallSheet<IncomingCallSettingsSheet.State>(activity, outsideTouchCloses = true, close) {
    /**
     * Being a data class, an equal State with the same theme makes CallSheet.update return without
     * rebuilding.
     */
    data class State(
        val enabled: Boolean,
        val enrolling: Boolean,
        val notificationsEnabled: Boolean,
        val batteryAllowed: Boolean,
        val deviceName: String,
        val microphoneAllowed: Boolean,
        val cameraAllowed: Boolean,
        val fullScreenAllowed: Boolean,
        val badgesAllowed: Boolean,
        val connection: BackgroundCallConnection.State,
        val huawei: Boolean,
        /** The code of the current or last connection failure, or null when there was none. */
        val failureDetail: String?,
        val soundReady: Boolean,
        val bannersOn: Boolean,
        /** String resources, one per reason the call sound may not play. */
        val soundBlockers: List<Int>,
        val ringVolume: String,
        val oppo: Boolean,
        /** The OPPO model whose background setting is a slider. */
        val oppoSlider: Boolean,
        /** Null when the phone could not be asked. */
        val powerSaving: Boolean?,
        /** Null when the phone could not be asked. */
        val backgroundRestricted: Boolean?,
        val lastBackgroundCheck: String,
        val previousGapSeconds: Long,
        val testShowing: Boolean,
    )

    /**
     * Kept across renders, so a refresh while the user reads further down keeps the position.
     */
    private val scroll = ScrollView(activity)

    override fun render() {
        /**
         * Nothing is built until show() or update() has supplied a state.
         */
        val state = state ?: return
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(20))
        }
        fun string(resource: Int) = activity.getString(resource)
        /**
         * A heading opens a section with 24dp above it, more than the 8–12dp used inside a
         * section.
         */
        fun heading(label: String) = column.addView(
            text(label, 17F, primaryText, bold = true),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(24) },
        )
        fun line(value: String, color: Int = secondaryText, size: Float = 14F) = column.addView(
            text(value, size, color),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) },
        )
        // A row is a setting's name with its current value under it.
        fun row(label: String, value: String) {
            column.addView(
                text(label, 15F, primaryText),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) },
            )
            column.addView(
                text(value, 13F, secondaryText),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) },
            )
        }
        /**
         * An emphasized button gets 12dp above it and a plain one 4dp, so review buttons sit close
         * under the row they belong to.
         */
        fun action(label: String, emphasized: Boolean = false, enabled: Boolean = true, action: () -> Unit) =
            column.addView(
                button(greenBackground, green, label, emphasized, enabled, action),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(if (emphasized) 12 else 4) },
            )
        fun allowed(value: Boolean) =
            string(if (value) R.string.calls_permission_allowed else R.string.calls_permission_needed)

        column.addView(
            text(string(R.string.calls_settings_title), 23F, primaryText, bold = true),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
        /**
         * The device name is the label and the fixed "detected automatically" text is its value.
         */
        row(state.deviceName, string(R.string.calls_detected_automatically))

        row(string(R.string.calls_receive_background),
            string(if (state.enabled) R.string.calls_state_on else R.string.calls_state_off))
        line(string(if (state.enabled) R.string.calls_receive_hint else R.string.calls_enable_explanation))
        /**
         * While enrolling, the label shows progress and the button is disabled, so a second toggle
         * cannot start. When calls are off, the enable button is the emphasized one.
         */
        action(string(when {
            state.enrolling -> R.string.calls_enabling
            state.enabled -> R.string.calls_disable
            else -> R.string.calls_enable
        }), emphasized = !state.enabled, enabled = !state.enrolling, action = toggleEnabled)

        // The when has no else branch, so a new connection state needs its own text to compile.
        val connection = when (state.connection) {
            // A stopped connection reads differently depending on whether background calls are
            // switched on.
            BackgroundCallConnection.State.STOPPED ->
                if (state.enabled) R.string.calls_connection_stopped else R.string.calls_connection_off
            BackgroundCallConnection.State.CONNECTING -> R.string.calls_connection_connecting
            // A ready connection whose sound is not ready gets the quiet variant, so a connected
            // but silent setup is not shown as fine.
            BackgroundCallConnection.State.READY ->
                if (state.soundReady) R.string.calls_connection_ready else R.string.calls_connection_ready_quiet
            BackgroundCallConnection.State.RECONNECTING -> R.string.calls_connection_reconnecting
            BackgroundCallConnection.State.BLOCKED -> R.string.calls_connection_blocked
            BackgroundCallConnection.State.LOGIN_REQUIRED -> R.string.calls_connection_sign_in
        }
        line(string(connection), primaryText, 15F)
        /**
         * No line is added when there has been no failure.
         */
        state.failureDetail?.let {
            line(activity.getString(R.string.calls_connection_last_detail, it))
        }
        line(activity.getString(R.string.calls_background_last_check, state.lastBackgroundCheck))
        if (state.previousGapSeconds > 0) {
            // The count is clamped because getQuantityString takes an Int: 5,000,000,000 s shows
            // as 2,147,483,647. The same number picks the plural form and fills the text.
            val seconds = state.previousGapSeconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            line(activity.getString(R.string.calls_previous_gap, activity.resources
                .getQuantityString(R.plurals.calls_gap_seconds, seconds, seconds)))
        }
        if (state.connection == BackgroundCallConnection.State.BLOCKED) {
            action(string(R.string.calls_notification_settings), action = sound)
        }
        // Enabled but not connected: setting up again restarts the listener for the same member.
        if (state.enabled && !state.enrolling && state.connection in setOf(
                BackgroundCallConnection.State.STOPPED,
                BackgroundCallConnection.State.RECONNECTING,
                BackgroundCallConnection.State.LOGIN_REQUIRED)) {
            action(string(R.string.calls_reconnect), action = enable)
        }
        // Enabled with a setting the setup guide covers still missing: the guide walks the rest.
        if (state.enabled && !state.enrolling &&
            (!state.notificationsEnabled || !state.fullScreenAllowed || !state.batteryAllowed)) {
            action(string(R.string.calls_setup_finish_entry), action = scrollToMicrophone)
        }

        heading(string(R.string.calls_permissions_heading))
        row(string(R.string.call_microphone), allowed(state.microphoneAllowed))
        action(string(R.string.calls_review_setting), action = microphone)
        row(string(R.string.call_camera), allowed(state.cameraAllowed))
        action(string(R.string.calls_review_setting), action = camera)
        row(string(R.string.calls_full_screen), allowed(state.fullScreenAllowed))
        line(string(R.string.calls_full_screen_hint))
        action(string(R.string.calls_review_setting), action = fullScreen)

        heading(string(R.string.calls_battery_title))
        line(string(if (state.batteryAllowed) R.string.calls_battery_unrestricted
            else R.string.calls_battery_optimized), primaryText, 15F)
        action(string(R.string.calls_review_setting), action = battery)
        /**
         * Comparing with true hides the warning both when the setting is off and when it is
         * unknown (null); the restriction check below works the same way.
         */
        if (state.powerSaving == true) {
            line(string(R.string.calls_power_saving_active))
            action(string(R.string.calls_open_power_controls), action = powerSaving)
        }
        if (state.backgroundRestricted == true) {
            line(string(R.string.calls_background_restricted_active))
            action(string(R.string.calls_open_app_controls), action = appDetails)
        }

        heading(string(R.string.calls_sound_heading))
        /**
         * Each blocker gets its own line in the primary colour, ahead of the ring volume line.
         */
        state.soundBlockers.forEach { line(string(it), primaryText) }
        line(state.ringVolume)
        /**
         * The two sound buttons appear when the sound is not ready or when at least one blocker is
         * listed.
         */
        if (!state.soundReady || state.soundBlockers.isNotEmpty()) {
            action(string(R.string.calls_sound_review), action = sound)
            action(string(R.string.calls_open_phone_sound), action = incomingSound)
        }
        if (!state.bannersOn) {
            line(string(R.string.calls_channel_banners_off), primaryText)
            action(string(R.string.calls_open_call_channel), action = notifications)
        }

        heading(string(R.string.calls_icon_badges))
        line(string(R.string.calls_icon_badges_hint))
        line(activity.getString(R.string.calls_icon_badges_status, string(
            if (state.badgesAllowed) R.string.calls_state_on else R.string.calls_state_off)), primaryText)
        /**
         * Only when badges are off is there a button to open the call channel.
         */
        if (!state.badgesAllowed) action(string(R.string.calls_open_call_channel), action = notifications)

        /**
         * The two device-specific sections are shown only when their flags are set, and they reuse
         * the battery, app-details and power-saving callbacks.
         */
        if (state.huawei) {
            heading(string(R.string.calls_huawei_heading))
            line(string(R.string.calls_huawei_hint))
            line(string(R.string.calls_no_google_required))
            row(string(R.string.calls_huawei_launch_heading), string(R.string.calls_huawei_launch_steps))
            row(string(R.string.calls_huawei_network_heading), string(R.string.calls_huawei_network_steps))
            line(string(R.string.calls_huawei_data_steps))
            line(string(R.string.calls_huawei_settings_note))
            action(string(R.string.calls_huawei_open_battery), action = battery)
            action(string(R.string.calls_huawei_open_app), action = appDetails)
        }
        if (state.oppo) {
            heading(string(R.string.calls_oppo_heading))
            line(string(R.string.calls_oppo_hint))
            line(string(R.string.calls_oppo_background_steps))
            if (state.oppoSlider) line(string(R.string.calls_oppo_slider))
            line(string(R.string.calls_oppo_power_saving))
            action(string(R.string.calls_open_app_controls), action = appDetails)
            action(string(R.string.calls_open_power_controls), action = powerSaving)
        }

        heading(string(R.string.calls_diagnostics_heading))
        line(string(R.string.calls_test_hint))
        /**
         * One callback serves both labels, so runTest must decide from its own state whether to
         * start or stop the test.
         */
        action(string(if (state.testShowing) R.string.calls_test_stop else R.string.calls_test_button),
            action = runTest)
        line(string(R.string.calls_copy_diagnostics_hint))
        action(string(R.string.calls_copy_diagnostics), action = copyDiagnostics)

        /**
         * Done goes through CallSheet.dismiss(), whose dismiss listener then runs the close
         * callback.
         */
        column.addView(
            button(greenBackground, green, string(R.string.calls_done), emphasized = true, enabled = true) { dismiss() },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(24) },
        )

        /**
         * Read before removeAllViews(), while the old column still gives the scroll view its
         * offset.
         */
        val scrollY = scroll.scrollY
        scroll.apply {
            background = background(surface, 24)
            // Clips the content to the rounded background so corners stay round while scrolling.
            clipToOutline = true
            // Without filling the viewport, short content keeps its own height, and the dialog
            // wraps it.
            isFillViewport = false
            removeAllViews()
            addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The new content is laid out first; only then can the old position be restored.
            post { scrollTo(0, scrollY) }
        }
        /**
         * The parent is null only on the first render. Later renders reuse the scroll view already
         * in the dialog, so content is set once and the restored offset applies to the same view.
         */
        if (scroll.parent == null) dialog.setContentView(scroll)
    }
}
