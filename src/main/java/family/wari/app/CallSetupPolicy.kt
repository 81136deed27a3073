/*
 * Turns explicit setup facts into Call setup decisions and keeps no state. migrate supplies a
 * starting choice, and offerChoice and closeChoice move it but leave MANUALLY_DISABLED in place.
 * listenerAllowed and canOffer gate the listener and the automatic offer. next checks the setup
 * steps in a fixed priority and returns the first one still unmet, while optional names the steps
 * a caller may skip.
 */
package family.wari.app

/** Pure Call setup decisions: choice migration, automatic offer and the next setup step, all
 * computed from explicit facts. */
object CallSetupPolicy {
    enum class Choice { FRESH, LEGACY_REVIEW_ONLY, OFFERED, DEFERRED, COMPLETED, MANUALLY_DISABLED }

    enum class Step {
        WELCOME,
        NOTIFICATIONS,
        APP_NOTIFICATIONS,
        ENROLLMENT,
        CALL_SOUND,
        FULL_SCREEN,
        BATTERY,
        POWER_SAVING,
        PHONE_CONTROLS,
        DONE,
    }

    enum class Vendor { OTHER, HUAWEI, OPPO }

    data class Context(
        val member: Long,
        val generation: Long,
        val revision: Long,
        val visible: Boolean,
        val usable: Boolean,
        val focused: Boolean,
        val blocked: Boolean,
    )

    data class Facts(
        val notificationPermission: Boolean,
        val notificationsEnabled: Boolean,
        val channelRecommended: Boolean,
        val fullScreenApplicable: Boolean,
        val fullScreenAllowed: Boolean,
        val batteryExempt: Boolean,
        val vendor: Vendor,
        /** Advisory. `null` does not block completion. */
        val powerSaving: Boolean? = false,
    )

    /**
     * A saved choice is kept as it is, and only a missing one is derived: migrate(null, true)
     * gives LEGACY_REVIEW_ONLY and migrate(null, false) gives FRESH.
     */
    fun migrate(saved: Choice?, legacyInteraction: Boolean): Choice =
        saved ?: if (legacyInteraction) Choice.LEGACY_REVIEW_ONLY else Choice.FRESH

    fun offerChoice(current: Choice): Choice =
        if (current == Choice.MANUALLY_DISABLED) current else Choice.OFFERED

    fun closeChoice(current: Choice, requested: Choice): Choice =
        if (current == Choice.MANUALLY_DISABLED) current else requested

    fun listenerAllowed(choice: Choice, hasCredential: Boolean): Boolean =
        choice != Choice.MANUALLY_DISABLED && hasCredential

    /** Setup is offered automatically only for a fresh choice without an existing enrollment, for a
     * known member, while the screen is visible, usable, focused and not blocked. */
    fun canOffer(choice: Choice, context: Context, existingEnrollment: Boolean): Boolean =
        choice == Choice.FRESH && !existingEnrollment && context.member > 0L && context.visible &&
            context.usable && context.focused && !context.blocked

    /**
     * The first four checks cannot be skipped, so WELCOME through ENROLLMENT must be satisfied,
     * while each later step falls through when it is in skipped. For example, with every fact met
     * except batteryExempt, BATTERY skipped, vendor OTHER and powerSaving null, the result is
     * DONE.
     */
    fun next(
        continued: Boolean,
        corePrepared: Boolean,
        facts: Facts,
        skipped: Set<Step>,
        phoneReviewed: Boolean,
    ): Step = when {
        !continued -> Step.WELCOME
        !facts.notificationPermission -> Step.NOTIFICATIONS
        !facts.notificationsEnabled -> Step.APP_NOTIFICATIONS
        !corePrepared -> Step.ENROLLMENT
        !facts.channelRecommended && Step.CALL_SOUND !in skipped -> Step.CALL_SOUND
        facts.fullScreenApplicable && !facts.fullScreenAllowed && Step.FULL_SCREEN !in skipped -> Step.FULL_SCREEN
        !facts.batteryExempt && Step.BATTERY !in skipped -> Step.BATTERY
        // Only an explicit true selects this step, so false or unknown power saving never holds
        // back DONE.
        facts.powerSaving == true && Step.POWER_SAVING !in skipped -> Step.POWER_SAVING
        facts.vendor != Vendor.OTHER && !phoneReviewed && Step.PHONE_CONTROLS !in skipped -> Step.PHONE_CONTROLS
        else -> Step.DONE
    }

    /**
     * True for exactly the five steps that next lets skipped bypass.
     */
    fun optional(step: Step): Boolean = step in setOf(
        Step.CALL_SOUND,
        Step.FULL_SCREEN,
        Step.BATTERY,
        Step.POWER_SAVING,
        Step.PHONE_CONTROLS,
    )
}
