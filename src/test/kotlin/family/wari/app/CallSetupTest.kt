/*
 * Checks the pure setup rules in CallSetupPolicy and the ticket rules of CallSetupSession. The
 * policy migrates stored choices, decides whether a guide may be offered and whether the listener
 * may run, and picks the first unmet step from the facts, skipping only optional steps. The
 * session moves only after continueSetup under a matching context, hands out one ticket at a time
 * for its current step, and refuses everything after invalidate().
 */
package family.wari.app

import family.wari.app.CallSetupPolicy.Choice
import family.wari.app.CallSetupPolicy.Step
import family.wari.app.CallSetupPolicy.Vendor
import family.wari.app.CallSetupPolicy.canOffer
import family.wari.app.CallSetupPolicy.listenerAllowed
import family.wari.app.CallSetupPolicy.migrate
import family.wari.app.CallSetupPolicy.offerChoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallSetupTest {
    /**
     * Every fact met with an ordinary vendor, which leaves nothing to do: next() gives DONE.
     */
    private val ready = CallSetupPolicy.Facts(true, true, true, true, true, true, Vendor.OTHER)
    /**
     * Member 7 with the same two other numbers the session is built with, in a visible, usable,
     * focused and unblocked context.
     */
    private val context = CallSetupPolicy.Context(7, 1, 2, visible = true, usable = true, focused = true, blocked = false)

    /**
     * Fixes the first argument to true; with it false, next() returns WELCOME even when every step
     * is skipped and every fact is met.
     */
    private fun next(facts: CallSetupPolicy.Facts, skipped: Set<Step> = emptySet(), core: Boolean = true, reviewed: Boolean = false) =
        CallSetupPolicy.next(true, core, facts, skipped, reviewed)

    @Test
    fun choicesMigrateAndOfferOnlyToFreshAttentiveMembers() {
        // No stored choice, with the true argument, migrates to LEGACY_REVIEW_ONLY; a stored
        // choice is kept.
        assertEquals(Choice.LEGACY_REVIEW_ONLY, migrate(null, true))
        assertEquals(Choice.FRESH, migrate(Choice.FRESH, true))
        // A manual disable survives both an offer and a close that would complete.
        assertEquals(Choice.MANUALLY_DISABLED, offerChoice(Choice.MANUALLY_DISABLED))
        assertEquals(Choice.MANUALLY_DISABLED, CallSetupPolicy.closeChoice(Choice.MANUALLY_DISABLED, Choice.COMPLETED))
        assertTrue(listenerAllowed(Choice.DEFERRED, true))
        assertFalse(listenerAllowed(Choice.MANUALLY_DISABLED, true))

        // Only a FRESH choice may be offered, only with false as the third argument, and only for
        // a member in a visible, usable, focused, unblocked context.
        assertTrue(canOffer(Choice.FRESH, context, false))
        assertFalse(canOffer(Choice.FRESH, context, true))
        assertFalse(canOffer(Choice.LEGACY_REVIEW_ONLY, context, false))
        listOf(
            context.copy(member = 0), context.copy(visible = false), context.copy(usable = false),
            context.copy(focused = false), context.copy(blocked = true),
        ).forEach { assertFalse(it.toString(), canOffer(Choice.FRESH, it, false)) }
    }

    @Test
    fun nextReturnsTheFirstUnmetStepAndOnlyOptionalOnesMayBeSkipped() {
        val all = Step.entries.toSet()
        assertEquals(Step.WELCOME, CallSetupPolicy.next(false, true, ready, all, true))
        // Required steps come up even when listed as skipped.
        assertEquals(Step.NOTIFICATIONS, next(ready.copy(notificationPermission = false, notificationsEnabled = false), all))
        assertEquals(Step.APP_NOTIFICATIONS, next(ready.copy(notificationsEnabled = false), all))
        // With core false, ENROLLMENT comes next although every step is listed as skipped.
        assertEquals(Step.ENROLLMENT, next(ready.copy(channelRecommended = false), all, core = false))
        val lacking = ready.copy(
            channelRecommended = false, fullScreenAllowed = false, batteryExempt = false,
            vendor = Vendor.HUAWEI, powerSaving = true,
        )
        val early = setOf(Step.CALL_SOUND, Step.FULL_SCREEN, Step.BATTERY)
        assertEquals(Step.CALL_SOUND, next(lacking))
        assertEquals(Step.FULL_SCREEN, next(lacking, setOf(Step.CALL_SOUND)))
        // When full screen does not apply, its step is passed over.
        assertEquals(Step.BATTERY, next(lacking.copy(fullScreenApplicable = false), setOf(Step.CALL_SOUND)))
        assertEquals(Step.POWER_SAVING, next(lacking, early))
        // An unknown power-saving state, null, moves on to PHONE_CONTROLS.
        assertEquals(Step.PHONE_CONTROLS, next(lacking.copy(powerSaving = null), early))
        assertEquals(Step.DONE, next(lacking, all))
        // OPPO alone brings PHONE_CONTROLS even when every other fact is met.
        assertEquals(Step.PHONE_CONTROLS, next(ready.copy(vendor = Vendor.OPPO)))
        assertEquals(Step.DONE, next(ready))
        // Exactly five steps are optional.
        assertEquals(early + Step.POWER_SAVING + Step.PHONE_CONTROLS, Step.entries.filter(CallSetupPolicy::optional).toSet())
    }

    @Test
    fun sessionWalksTheStepsWithOneTicketAtATime() = with(CallSetupSession(7, 1, 2)) {
        val facts = ready.copy(notificationPermission = false)
        // Before continueSetup, the session hands out no ticket and allows no skip.
        assertNull(request(Step.NOTIFICATIONS, context))
        assertFalse(skip(Step.BATTERY, context))
        assertEquals(Step.WELCOME, next(facts))
        // A changed generation or revision, or a blocked context, refuses to continue; losing
        // focus does not.
        listOf(context.copy(generation = 2), context.copy(revision = 3), context.copy(blocked = true)).forEach { assertFalse(it.toString(), continueSetup(it)) }
        assertTrue(continueSetup(context.copy(focused = false)))
        assertEquals(Step.NOTIFICATIONS, next(facts))

        // Only the current step gets a ticket, and there is no second ticket or skip while one is
        // out.
        assertNull(request(Step.WELCOME, context))
        val ticket = request(Step.NOTIFICATIONS, context)
        assertNotNull(ticket)
        assertNull(request(Step.BATTERY, context))
        assertFalse(skip(Step.BATTERY, context))
        assertFalse(reviewedPhone(context))
        val other = CallSetupSession(7, 1, 2).also { it.continueSetup(context) }
        // A ticket from another session is not accepted.
        assertFalse(accepts(other.request(Step.NOTIFICATIONS, context), context))
        // The ticket returns only under a usable context, and only once; prepared refuses it.
        assertFalse(returned(ticket, context.copy(usable = false)))
        assertFalse(prepared(ticket, context))
        assertTrue(returned(ticket, context))
        assertFalse(returned(ticket, context))

        assertEquals(Step.ENROLLMENT, next(ready))
        // The enrollment ticket is one that prepared accepts.
        assertTrue(prepared(request(Step.ENROLLMENT, context), context))
        val huawei = ready.copy(batteryExempt = false, vendor = Vendor.HUAWEI)
        assertEquals(Step.BATTERY, next(huawei))
        // ENROLLMENT cannot be skipped; the optional BATTERY step can.
        assertFalse(skip(Step.ENROLLMENT, context))
        assertTrue(skip(Step.BATTERY, context))
        assertEquals(Step.PHONE_CONTROLS, next(huawei))
        // Reviewing the phone passes PHONE_CONTROLS once it is the current step; earlier it was
        // refused.
        assertTrue(reviewedPhone(context))
        assertEquals(Step.DONE, next(huawei))

        val pending = request(Step.CALL_SOUND, context)
        // invalidate() voids the outstanding ticket and refuses new tickets and continuing.
        invalidate()
        assertFalse(accepts(pending, context))
        assertNull(request(Step.CALL_SOUND, context))
        assertFalse(continueSetup(context))
        // A session for member 0 never continues.
        assertFalse(CallSetupSession(0, 1, 2).continueSetup(context.copy(member = 0)))
    }
}
