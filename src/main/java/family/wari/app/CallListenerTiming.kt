/*
 * Gives process-wide timing diagnostics for the call listener by stamping each event with wall,
 * elapsed-realtime and uptime clocks and handing it to one shared CallListenerTimingPolicy.
 * Owner-keyed calls cover scheduling, polling and wake events. Token-keyed calls follow a request
 * from worker start through phases, main-thread entry and acceptance or discard. exportLines turns
 * the policy snapshot into key=value text and renders missing values as unknown or not_observed.
 */
package family.wari.app

import android.os.SystemClock

internal object CallListenerTiming {
    /**
     * One policy instance is shared by every caller in the process, so recorded observations live
     * only as long as the process does.
     */
    private val policy = CallListenerTimingPolicy()

    /**
     * All three clocks are read at one moment. Wall time can jump, elapsed realtime keeps counting
     * through deep sleep, and uptime stops during sleep, so comparing them later can separate
     * sleep from wall-clock shifts.
     */
    fun now(): CallListenerTimingPolicy.Stamp =
        CallListenerTimingPolicy.Stamp(
            wall = System.currentTimeMillis(),
            elapsed = SystemClock.elapsedRealtime(),
            uptime = SystemClock.uptimeMillis(),
        )

    /**
     * Each forwarding call takes a fresh now() stamp at call time wherever the policy accepts one;
     * stop, phase and discard pass no stamp.
     */
    fun start(): Long = policy.start(now())
    fun stop(owner: Long) = policy.stop(owner)
    fun scheduled(owner: Long, delay: Long) = policy.scheduled(owner, now(), delay)
    fun pollEntered(owner: Long, inFlight: Boolean) = policy.pollEntered(owner, now(), inFlight)
    /**
     * queued may return null. A returned token is what workerStarted, phase, workerFinished,
     * mainEntered, accepted and discard take.
     */
    fun queued(owner: Long): CallListenerTimingPolicy.Token? = policy.queued(owner, now())
    fun workerStarted(token: CallListenerTimingPolicy.Token) = policy.workerStarted(token, now())
    fun phase(token: CallListenerTimingPolicy.Token, phase: CallRequestPhase) =
        policy.phase(token, phase)
    fun workerFinished(
        token: CallListenerTimingPolicy.Token,
        outcome: CallListenerTimingPolicy.Outcome,
    ) = policy.workerFinished(token, now(), outcome)
    fun mainEntered(token: CallListenerTimingPolicy.Token) = policy.mainEntered(token, now())
    fun accepted(token: CallListenerTimingPolicy.Token, success: Boolean) =
        policy.accepted(token, now(), success)
    fun discard(token: CallListenerTimingPolicy.Token) = policy.discard(token)
    fun wake(
        owner: Long,
        before: Boolean?,
        after: Boolean?,
        result: CallListenerTimingPolicy.WakeResult,
    ) = policy.wake(owner, CallListenerTimingPolicy.Wake(now(), before, after, result))
    fun foregrounded(held: Boolean?) = policy.foregrounded(now(), held)

    /**
     * One snapshot and one now() stamp are read up front, so every age line is measured against
     * the same instant; the last three lines are fixed caveats.
     */
    fun exportLines(): List<String> {
        val snapshot = policy.snapshot()
        val now = now()
        // When episode is null, every timing_episode_ line reads unknown or not_observed.
        val episode = snapshot.episode
        return listOf(
            "timing_scope=process_local_observations_only",
            "timing_listener_active=${snapshot.active}",
            "timing_stage=${fact(snapshot.stage)}",
            "timing_poll_scheduled_age_ms=${age(now, snapshot.scheduled)}",
            "timing_planned_delay_ms=${fact(snapshot.plannedDelay)}",
            "timing_poll_entry_age_ms=${age(now, snapshot.poll)}",
            "timing_poll_in_flight=${fact(snapshot.inFlightAtPoll)}",
            "timing_io_queued_age_ms=${age(now, snapshot.queued)}",
            "timing_io_started_age_ms=${age(now, snapshot.workerStart)}",
            "timing_io_finished_age_ms=${age(now, snapshot.workerFinish)}",
            "timing_main_entry_age_ms=${age(now, snapshot.mainEntry)}",
            "timing_request_outcome=${fact(snapshot.outcome)}",
            "timing_request_phase=${fact(snapshot.phase)}",
            "timing_unusable_clock_samples=${snapshot.invalidSamples}",
            "timing_wake_observed_age_ms=${age(now, snapshot.wake?.at)}",
            "timing_wake_before_renew=${fact(snapshot.wake?.before)}",
            "timing_wake_after_renew=${fact(snapshot.wake?.after)}",
            "timing_wake_acquire_result=${fact(snapshot.wake?.result)}",
            "timing_last_foreground_age_ms=${age(now, snapshot.lastForeground)}",
            "timing_pre_foreground_stage=${fact(snapshot.preForegroundStage)}",
            "timing_pre_foreground_wake_held=${fact(snapshot.preForegroundWakeHeld)}",
            "timing_episode_stage=${fact(episode?.stage)}",
            "timing_episode_pattern=${fact(episode?.pattern)}",
            "timing_episode_observed_age_ms=${age(now, episode?.at)}",
            "timing_episode_elapsed_ms=${fact(episode?.span?.elapsed)}",
            "timing_episode_uptime_ms=${fact(episode?.span?.uptime)}",
            "timing_episode_sleep_ms=${fact(episode?.span?.sleep)}",
            "timing_episode_planned_delay_ms=${fact(episode?.plannedDelay)}",
            "timing_episode_elapsed_excess_ms=${fact(episode?.elapsedExcess)}",
            "timing_episode_uptime_excess_ms=${fact(episode?.uptimeExcess)}",
            "timing_episode_wall_shift_ms=${fact(episode?.span?.wallShift)}",
            "timing_episode_phase=${fact(episode?.phase)}",
            "timing_episode_wake_before_renew=${fact(episode?.wake?.before)}",
            "timing_episode_wake_after_renew=${fact(episode?.wake?.after)}",
            "timing_episode_wake_result=${fact(episode?.wake?.result)}",
            "Timing labels identify observed stages, not an OEM or network cause.",
            "Timing observations reset when the app process ends; unknown means not observed in this process.",
            "Local wake-lock held state does not prove Android honored the lock during sleep.",
        )
    }

    /**
     * Takes the elapsed-realtime part of span from earlier to now. A null earlier, or a null span
     * or elapsed, yields not_observed.
     */
    private fun age(
        now: CallListenerTimingPolicy.Stamp,
        earlier: CallListenerTimingPolicy.Stamp?,
    ): String = earlier?.let { CallListenerTimingPolicy.span(it, now)?.elapsed?.toString() } ?: "not_observed"

    /**
     * Absent values print as unknown, which keeps them distinct from the not_observed used for
     * ages.
     */
    private fun fact(value: Any?): String = value?.toString() ?: "unknown"
}
