/*
 * Tracks a polling call listener through each of its stages (timer, poll, worker queue, request,
 * main-thread dispatch and result handling) and looks for stalls at each step. Every event carries
 * a Stamp with three clock readings. The gap between two events is split into awake time, sleep
 * time and wall-clock shift. A session is opened with start(), which returns an owner id that
 * every timer and poll call must pass back. queued() then issues a Token that the later
 * per-request calls must pass back. Delays found during a request are collected as candidates in
 * its Run, and accepted() keeps the worst one in Snapshot.episode.
 */
package family.wari.app

internal class CallListenerTimingPolicy {
    enum class Stage { POLL_TIMER, POLL_TIMER_REPLACED, POLL_PREPARATION, WORKER_QUEUE, REQUEST_COMPLETION, MAIN_DISPATCH, RESULT_HANDLING, SUCCESS_INTERVAL }
    enum class Outcome { SUCCESS, FAILURE, UNAUTHORIZED }
    enum class WakeResult { ACQUIRED, NOT_HELD, SECURITY_DENIED, RELEASED }
    enum class Pattern { ELAPSED_DELAY_WITH_SLEEP, AWAKE_TIME_DELAY, MIXED_ELAPSED_AND_UPTIME_DELAY, WALL_CLOCK_CHANGE }
    data class Stamp(val wall: Long, val elapsed: Long, val uptime: Long)
    /**
     * Token has no equals override, so two tokens compare equal only when they are the same
     * instance. That way a stale token from an earlier run cannot match the current run.
     */
    class Token internal constructor(internal val session: Long, internal val attempt: Long)
    data class Span(val elapsed: Long, val uptime: Long, val sleep: Long, val wallShift: Long)
    data class Wake(val at: Stamp, val before: Boolean?, val after: Boolean?, val result: WakeResult)
    /**
     * elapsedExcess and uptimeExcess hold the time past plannedDelay, never below zero. wake is
     * the last wake observation seen before this episode was made.
     */
    data class Episode(val stage: Stage, val pattern: Pattern, val at: Stamp, val span: Span, val plannedDelay: Long = 0, val elapsedExcess: Long, val uptimeExcess: Long, val wake: Wake? = null, val phase: CallRequestPhase? = null)
    data class Snapshot(val active: Boolean = false, val stage: Stage? = null, val scheduled: Stamp? = null, val plannedDelay: Long? = null, val poll: Stamp? = null, val inFlightAtPoll: Boolean? = null, val queued: Stamp? = null, val workerStart: Stamp? = null, val workerFinish: Stamp? = null, val mainEntry: Stamp? = null, val outcome: Outcome? = null, val phase: CallRequestPhase? = null, val wake: Wake? = null, val lastForeground: Stamp? = null, val preForegroundStage: Stage? = null, val preForegroundWakeHeld: Boolean? = null, val episode: Episode? = null, val invalidSamples: Int = 0)
    private data class Schedule(val at: Stamp, val delay: Long)
    /**
     * The per-request record. The mutable stamps are filled in order: workerStart, then
     * workerFinish, then mainEntry. candidates collects the episodes seen during this run until
     * accepted() picks one.
     */
    private data class Run(val token: Token, val poll: Stamp?, val queued: Stamp, var workerStart: Stamp? = null, var workerFinish: Stamp? = null, var mainEntry: Stamp? = null, var outcome: Outcome? = null, var phase: CallRequestPhase? = null, var accepted: Boolean = false, var handlingFinished: Boolean = false, val candidates: MutableList<Episode> = mutableListOf())

    private var session = 0L
    private var active = false
    private var attempt = 0L
    private var sessionStart: Stamp? = null
    private var latestStamp: Stamp? = null
    private var pending: Schedule? = null
    private var pollStamp: Stamp? = null
    private var pollCandidate: Episode? = null
    private var replacedTimerCandidate: Episode? = null
    private var run: Run? = null
    private var lastSuccess: Stamp? = null
    private var state = Snapshot()

    @Synchronized fun start(at: Stamp): Long {
        // A clock that reads lower than the last stamp in elapsed or uptime counts as rewound. In
        // that case the stored episode is dropped, because it was measured on a different
        // timeline.
        val rewound = latestStamp?.let { at.elapsed < it.elapsed || at.uptime < it.uptime } == true
        val previous = state.episode.takeUnless { rewound }
        // next() wraps to 1 instead of overflowing, so old owner ids stop matching once a new
        // session starts.
        session = next(session)
        attempt = 0
        active = valid(at)
        sessionStart = at.takeIf { valid(at) }
        pending = null; pollStamp = null; pollCandidate = null; replacedTimerCandidate = null; run = null; lastSuccess = null; latestStamp = sessionStart
        // An invalid start stamp leaves the session inactive and adds one invalid sample. A
        // rewound clock does the same.
        state = Snapshot(active = active, episode = previous, invalidSamples = if (active && !rewound) state.invalidSamples else increment(state.invalidSamples))
        return session
    }

    @Synchronized fun stop(owner: Long) { if (!owns(owner)) return; active = false; pending = null; run = null; pollCandidate = null; replacedTimerCandidate = null; pollStamp = null; lastSuccess = null; state = state.copy(active = false) }

    @Synchronized fun scheduled(owner: Long, at: Stamp, delay: Long) {
        // Delays outside 0..60000 ms are ignored, so a planned delay never hides more than one
        // minute of lateness.
        if (delay !in 0..MAX_PLANNED_DELAY || !allows(owner, at)) return
        // A new schedule that arrives while one is still pending means the earlier timer never
        // fired. Its lateness is measured against its own planned delay, and the largest such
        // lateness is kept.
        pending?.let { observe(Stage.POLL_TIMER_REPLACED, it.at, at, it.delay) }?.let { current ->
            val previous = replacedTimerCandidate
            if (previous == null || previous.elapsedExcess <= current.elapsedExcess) replacedTimerCandidate = current
        }
        // This measures result handling from main entry up to this reschedule and stores it
        // directly as the episode, skipping candidate selection. It runs at most once per run
        // because of handlingFinished.
        run?.takeIf { it.accepted && !it.handlingFinished }?.also { current -> current.mainEntry?.let { observe(Stage.RESULT_HANDLING, it, at, phase = current.phase)?.let { episode -> preserve(episode) } }; current.handlingFinished = true }
        pending = Schedule(at, delay)
        state = state.copy(stage = Stage.POLL_TIMER, scheduled = at, plannedDelay = delay)
    }

    @Synchronized fun pollEntered(owner: Long, at: Stamp, inFlight: Boolean) {
        if (!allows(owner, at)) return
        pollStamp = at
        // Timer lateness counts only when no request was in flight. An in-flight poll did not come
        // from the timer firing on its own.
        pollCandidate = if (!inFlight) pending?.let { observe(Stage.POLL_TIMER, it.at, at, it.delay) } else null
        if (inFlight) replacedTimerCandidate = null
        pending = null
        state = state.copy(stage = Stage.POLL_PREPARATION, poll = at, inFlightAtPoll = inFlight)
    }

    @Synchronized fun queued(owner: Long, at: Stamp): Token? {
        if (!allows(owner, at)) return null
        attempt = next(attempt)
        val token = Token(session, attempt)
        run = Run(token, pollStamp, at).also {
            replacedTimerCandidate?.let { item -> it.candidates += item }
            pollCandidate?.let { item -> it.candidates += item }
            // pollStamp is kept after this point, so a later queued() without a new poll measures
            // preparation from the same poll.
            pollStamp?.let { priorPoll -> observe(Stage.POLL_PREPARATION, priorPoll, at)?.let { item -> it.candidates += item } }
        }
        pollCandidate = null; replacedTimerCandidate = null
        state = state.copy(stage = Stage.WORKER_QUEUE, queued = at, workerStart = null, workerFinish = null, mainEntry = null, outcome = null, phase = null)
        return token
    }

    @Synchronized fun workerStarted(token: Token?, at: Stamp) {
        val current = current(token) ?: return
        // The guards enforce a one-way order. A repeated or late start after finish or acceptance
        // is dropped, and so is a stamp from outside the session.
        if (current.workerStart != null || current.workerFinish != null || current.accepted || !allows(current.token.session, at)) return
        current.workerStart = at
        observe(Stage.WORKER_QUEUE, current.queued, at)?.let { current.candidates += it }
        state = state.copy(stage = Stage.REQUEST_COMPLETION, workerStart = at)
    }

    @Synchronized fun phase(token: Token?, phase: CallRequestPhase) {
        val current = current(token) ?: return
        // The phase is frozen once the worker finishes, so REQUEST_COMPLETION and later stages
        // report the phase that was active when the request ended.
        if (current.workerFinish != null) return
        current.phase = phase
        state = state.copy(phase = phase)
    }

    @Synchronized fun workerFinished(token: Token?, at: Stamp, outcome: Outcome) {
        val current = current(token) ?: return
        if (current.workerFinish != null || current.mainEntry != null || current.accepted || !allows(current.token.session, at)) return
        current.workerFinish = at
        current.outcome = outcome
        current.workerStart?.let { observe(Stage.REQUEST_COMPLETION, it, at, phase = current.phase)?.let { item -> current.candidates += item } }
        state = state.copy(stage = Stage.MAIN_DISPATCH, workerFinish = at, outcome = outcome)
    }

    @Synchronized fun mainEntered(token: Token?, at: Stamp) {
        val current = current(token) ?: return
        if (current.mainEntry != null || current.accepted || !allows(current.token.session, at)) return
        current.mainEntry = at
        current.workerFinish?.let { observe(Stage.MAIN_DISPATCH, it, at, phase = current.phase)?.let { item -> current.candidates += item } }
        state = state.copy(stage = Stage.RESULT_HANDLING, mainEntry = at)
    }

    @Synchronized fun accepted(token: Token?, at: Stamp, success: Boolean) {
        val current = current(token) ?: return
        if (current.accepted || !allows(current.token.session, at)) return
        current.accepted = true
        current.mainEntry?.let { observe(Stage.RESULT_HANDLING, it, at, phase = current.phase)?.let { item -> current.candidates += item } }
        // Example: if the candidates are WORKER_QUEUE with an excess of 50000 and
        // REQUEST_COMPLETION with 47000, the WORKER_QUEUE one is kept. Wall-clock changes take
        // part only as a last fallback.
        val winner = current.candidates.filterNot { it.pattern == Pattern.WALL_CLOCK_CHANGE }.maxByOrNull { it.elapsedExcess }
        // The success interval spans from the previous accepted success to this one, with no
        // planned delay.
        val interval = if (success) lastSuccess?.let { observe(Stage.SUCCESS_INTERVAL, it, at) } else null
        // This is true when an episode other than a success interval or wall-clock change was
        // already stored after the last success, at or before now. In that case the long interval
        // is already explained and is not stored again.
        val priorSuccessHasCause = lastSuccess?.let { sinceSuccess -> state.episode?.takeIf { it.stage != Stage.SUCCESS_INTERVAL && it.pattern != Pattern.WALL_CLOCK_CHANGE && it.at.elapsed > sinceSuccess.elapsed && it.at.elapsed <= at.elapsed } } != null
        // Largest non-wall-clock delay first, then the success interval, then the latest wall-clock change.
        (winner ?: interval.takeUnless { priorSuccessHasCause } ?: current.candidates.lastOrNull { it.pattern == Pattern.WALL_CLOCK_CHANGE })?.let(::preserve)
        // Only successes reset the interval start. A failure leaves lastSuccess where it was.
        if (success) lastSuccess = at
        current.candidates.clear()
    }

    @Synchronized fun discard(token: Token?) {
        val current = current(token) ?: return
        if (run !== current) return
        // All timer, poll and success state is cleared along with the run, so the next request
        // starts without earlier candidates.
        run = null; pending = null; pollCandidate = null; replacedTimerCandidate = null; pollStamp = null; lastSuccess = null
        state = state.copy(stage = null, queued = null, workerStart = null, workerFinish = null, mainEntry = null, outcome = null, phase = null)
    }

    @Synchronized fun wake(owner: Long, observation: Wake) {
        // The stored wake observation is copied into every episode that observe() creates after
        // this point.
        if (!allows(owner, observation.at)) return; state = state.copy(wake = observation)
    }

    @Synchronized fun foregrounded(at: Stamp, held: Boolean?) {
        if (!valid(at)) return
        // This takes no owner and works even when no session is active. It remembers the stage and
        // wake-hold state as they were just before returning to the foreground.
        markLatest(at); state = state.copy(lastForeground = at, preForegroundStage = state.stage, preForegroundWakeHeld = held)
    }

    @Synchronized fun snapshot(): Snapshot = state.copy(active = active)

    private fun observe(stage: Stage, from: Stamp, to: Stamp, planned: Long = 0, phase: CallRequestPhase? = null): Episode? {
        // A span that cannot be measured counts as an invalid sample and produces no episode.
        val value = span(from, to) ?: run {
            state = state.copy(invalidSamples = increment(state.invalidSamples)); return null
        }
        val extraElapsed = (value.elapsed - planned).coerceAtLeast(0)
        val extraUptime = (value.uptime - planned).coerceAtLeast(0)
        // Example: with planned 10000 and a span of elapsed 70000, uptime 12000 and sleep 58000,
        // the excesses are 60000 and 2000. That gives ELAPSED_DELAY_WITH_SLEEP. If sleep were at
        // most 2, the result would be AWAKE_TIME_DELAY instead.
        val pattern = when {
            extraElapsed >= EPISODE_AFTER -> when {
                value.sleep >= EPISODE_AFTER && extraUptime < EPISODE_AFTER -> Pattern.ELAPSED_DELAY_WITH_SLEEP
                value.sleep <= 2L -> Pattern.AWAKE_TIME_DELAY
                else -> Pattern.MIXED_ELAPSED_AND_UPTIME_DELAY
            }
            // This applies only when there is no elapsed excess. For example, a wall difference of
            // 62000 over an elapsed time of 2000 gives a shift of 60000.
            value.wallShift >= EPISODE_AFTER || value.wallShift <= -EPISODE_AFTER -> Pattern.WALL_CLOCK_CHANGE
            else -> return null
        }
        return Episode(stage, pattern, to, value, planned, extraElapsed, extraUptime, state.wake, phase)
    }

    private fun preserve(value: Episode) { state = state.copy(episode = value) }
    private fun owns(owner: Long) = active && owner == session
    private fun allows(owner: Long, at: Stamp): Boolean {
        if (!owns(owner)) return false
        // A stamp must be valid and not earlier than the session start on either monotonic clock.
        // Failing stamps are counted and the event is dropped.
        if (valid(at) && sessionStart?.let { at.elapsed < it.elapsed || at.uptime < it.uptime } != true) {
            markLatest(at)
            return true
        }
        state = state.copy(invalidSamples = increment(state.invalidSamples))
        return false
    }
    /**
     * latestStamp only moves forward in elapsed time. start() compares against it to detect a
     * rewound clock.
     */
    private fun markLatest(at: Stamp) { if (latestStamp == null || at.elapsed >= latestStamp!!.elapsed) latestStamp = at }
    /**
     * The token must belong to the active session and be the exact instance held by the current
     * run.
     */
    private fun current(token: Token?): Run? = token?.takeIf { owns(it.session) }?.let { run?.takeIf { current -> current.token == it } }

    companion object {
        const val EPISODE_AFTER = 45_000L
        private const val MAX_PLANNED_DELAY = 60_000L
        /**
         * Uptime cannot exceed elapsed time, because elapsed time also includes sleep.
         */
        fun valid(value: Stamp) = value.wall > 0 && value.elapsed >= 0 && value.uptime >= 0 && value.uptime <= value.elapsed
        private fun increment(value: Int) = if (value == Int.MAX_VALUE) value else value + 1
        /**
         * The counter wraps to 1 rather than 0 or a negative value, because 0 is the starting
         * session value.
         */
        private fun next(value: Long) = if (value == Long.MAX_VALUE) 1 else value + 1
        fun span(from: Stamp, to: Stamp): Span? {
            if (!valid(from) || !valid(to)) return null
            return try {
                val elapsed = Math.subtractExact(to.elapsed, from.elapsed)
                val uptime = Math.subtractExact(to.uptime, from.uptime)
                if (elapsed < 0L || uptime < 0L) return null
                val sleep = Math.subtractExact(elapsed, uptime)
                // Uptime may run slightly ahead of elapsed time; anything beyond that is inconsistent.
                if (sleep < -2L) return null
                // wallShift is the wall-clock change minus the elapsed time, so it is zero when
                // the wall clock simply advanced with time. Any overflow in these subtractions
                // returns null.
                Span(elapsed, uptime, sleep.coerceAtLeast(0), Math.subtractExact(Math.subtractExact(to.wall, from.wall), elapsed))
            } catch (_: ArithmeticException) { null }
        }
    }
}
