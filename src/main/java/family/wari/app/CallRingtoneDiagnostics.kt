package family.wari.app

/**
 * Last ringtone outcome, kept in memory for diagnostics only.
 */
object CallRingtoneDiagnostics {
    enum class Outcome {
        NOT_OBSERVED,
        LEASE_REJECTED,
        POLICY_BLOCKED,
        ALERT_HANDOFF_REJECTED,
        DEFAULT_RINGTONE_NONE,
        GET_RINGTONE_FAILED,
        PLAY_FAILED,
        PLAY_REQUESTED,
    }

    data class Snapshot(
        val outcome: Outcome = Outcome.NOT_OBSERVED,
        val at: Long = 0L,
        /** Set only after a play request; `null` until playback has been observed. */
        val playingObserved: Boolean? = null,
    )

    @Volatile private var current = Snapshot()

    fun snapshot(): Snapshot = current

    /**
     * Synchronized so this write cannot interleave with the read-then-copy in playbackObserved.
     */
    @Synchronized fun record(outcome: Outcome) {
        // A new outcome resets playingObserved to null.
        current = Snapshot(outcome, System.currentTimeMillis())
    }

    @Synchronized fun playbackObserved(playing: Boolean) {
        // Ignored unless the latest outcome is PLAY_REQUESTED, so playback news never attaches to
        // a later outcome.
        if (current.outcome == Outcome.PLAY_REQUESTED) current = current.copy(playingObserved = playing)
    }
}
