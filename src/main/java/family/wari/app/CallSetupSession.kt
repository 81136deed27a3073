/*
 * Tracks one member's progress through call setup and checks every action against a context
 * carrying the member, generation and revision the session was built with. The caller first calls
 * continueSetup, then requests one step at a time. Each step's Ticket must come back through
 * returned or prepared before another request, skip or phone review is allowed. The skipped steps,
 * core preparation and phone review flags feed CallSetupPolicy.next, and invalidate stops the
 * session permanently.
 */
package family.wari.app

class CallSetupSession(
    private val member: Long,
    private val generation: Long,
    private val revision: Long,
) {
    class Ticket internal constructor(
        internal val step: CallSetupPolicy.Step,
    )

    /**
     * A member id of zero or below leaves the session inactive from the start, so matches, and
     * every action gated by it, returns false.
     */
    private var active = member > 0L
    private var continued = false
    private var corePrepared = false
    private var phoneReviewed = false
    /**
     * At most one ticket is outstanding at a time. Ticket is a plain class, so the check in
     * accepts compares identity, and an older ticket for the same step is refused.
     */
    private var pending: Ticket? = null
    private val skipped = linkedSetOf<CallSetupPolicy.Step>()
    val waiting get() = pending != null
    val phoneControlsReviewed get() = phoneReviewed
    fun skippedSteps(): Set<CallSetupPolicy.Step> = skipped.toSet()

    fun matches(context: CallSetupPolicy.Context) =
        active && context.member == member &&
                context.generation == generation && context.revision == revision

    fun canAct(context: CallSetupPolicy.Context) =
        matches(context) && context.visible && context.usable && !context.blocked

    fun continueSetup(context: CallSetupPolicy.Context): Boolean {
        if (!canAct(context)) return false
        continued = true
        return true
    }

    fun next(facts: CallSetupPolicy.Facts) =
        CallSetupPolicy.next(
            continued = continued,
            corePrepared = corePrepared,
            facts = facts,
            skipped = skipped.toSet(),
            phoneReviewed = phoneReviewed,
        )

    fun request(step: CallSetupPolicy.Step, context: CallSetupPolicy.Context): Ticket? {
        if (!continued || !canAct(context) || waiting || step !in requestableSteps) return null
        return Ticket(step).also { pending = it }
    }

    fun accepts(ticket: Ticket?, context: CallSetupPolicy.Context) =
        ticket != null && pending == ticket && canAct(context)

    fun returned(ticket: Ticket?, context: CallSetupPolicy.Context): Boolean {
        if (!accepts(ticket, context)) return false
        pending = null
        return true
    }

    /**
     * Only an ENROLLMENT ticket can mark the core as prepared; any other ticket makes this return
     * false and stays pending.
     */
    fun prepared(ticket: Ticket?, context: CallSetupPolicy.Context) =
        ticket?.step == CallSetupPolicy.Step.ENROLLMENT && returned(ticket, context)
            .also { if (it) corePrepared = true }

    fun skip(step: CallSetupPolicy.Step, context: CallSetupPolicy.Context) =
        continued && canAct(context) && !waiting && CallSetupPolicy.optional(step)
            .also { if (it) skipped += step }

    /**
     * Phone review is refused while a step request is still waiting for its ticket to come back.
     */
    fun reviewedPhone(context: CallSetupPolicy.Context) =
        continued && canAct(context) && (!waiting).also { if (it) phoneReviewed = true }

    fun invalidate() {
        active = false
        // Clearing the ticket stops a result that arrives after invalidation from being accepted,
        // even if the caller still holds that ticket.
        pending = null
    }

    private companion object {
        val requestableSteps = setOf(
            CallSetupPolicy.Step.NOTIFICATIONS,
            CallSetupPolicy.Step.APP_NOTIFICATIONS,
            CallSetupPolicy.Step.ENROLLMENT,
            CallSetupPolicy.Step.CALL_SOUND,
            CallSetupPolicy.Step.FULL_SCREEN,
            CallSetupPolicy.Step.BATTERY,
            CallSetupPolicy.Step.POWER_SAVING,
            CallSetupPolicy.Step.PHONE_CONTROLS,
        )
    }
}
