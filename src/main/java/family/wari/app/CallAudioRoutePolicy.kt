package family.wari.app

/**
 * Pure route capability and command policy: turns observed audio mode, route
 * and devices into capability, request and restoration decisions.
 */
object CallAudioRoutePolicy {
    enum class Mode { NORMAL, COMMUNICATION, OTHER }
    enum class Route(val wire: String) {
        EARPIECE("earpiece"), SPEAKER("speaker"), EXTERNAL("external"), UNKNOWN("unknown")
    }

    data class Devices(
        val earpiece: Boolean = false,
        val speaker: Boolean = false,
        val external: Boolean = false,
    )

    data class Capability(
        val supported: Boolean,
        val route: Route,
        val canToggle: Boolean,
        val external: Boolean,
        val safeMode: Boolean,
    )

    data class Request(val sequence: Int, val speaker: Boolean)
    enum class Error { NONE, FAILED, UNSUPPORTED, UNAVAILABLE }

    data class Feedback(
        val acknowledged: Int,
        val supported: Boolean,
        val route: Route,
        val canToggle: Boolean,
        val error: Error,
    )

    fun capability(
        mode: Mode,
        route: Route,
        communication: Devices?,
        connected: Devices = Devices(),
    ): Capability {
        /**
         * A non-null communication set is used even when all flags are false, which reports
         * unsupported; the connected set is consulted only when it is null.
         */
        val devices = communication ?: connected
        val hasEarpieceAndSpeaker = devices.earpiece && devices.speaker
        val safeMode = mode == Mode.NORMAL || mode == Mode.COMMUNICATION
        /**
         * Either an external device or an external current route blocks toggling, so a headset
         * stays in control.
         */
        val external = devices.external || route == Route.EXTERNAL
        val canToggle = hasEarpieceAndSpeaker && safeMode && !external
        return Capability(hasEarpieceAndSpeaker, route, canToggle, external, safeMode)
    }

    fun unavailableCapability(): Capability {
        return Capability(false, Route.UNKNOWN, false, false, false)
    }

    fun request(sequence: Any?, speaker: Any?): Request? {
        val number = sequence as? Number ?: return null
        val wide = number.toDouble()
        // Accepts any Number but only whole values from 1 to Int.MAX_VALUE: 3.0 becomes 3, while
        // 3.5, 0, NaN and infinities are rejected.
        if (!wide.isFinite() || wide < 1.0 || wide > Int.MAX_VALUE || wide % 1.0 != 0.0) return null
        val speakerValue = speaker as? Boolean ?: return null
        return Request(wide.toInt(), speakerValue)
    }

    class Sequence {
        var received: Int = 0
            private set
        var acknowledged: Int = 0
            private set

        fun accept(sequence: Int): Boolean {
            // Sequences must strictly increase, so duplicates and replays are refused; since
            // received starts at 0, the first accepted value is at least 1.
            if (sequence <= received || sequence <= 0) return false
            received = sequence
            return true
        }

        /** Acknowledges only the latest received sequence, never moving backwards. */
        fun acknowledge(sequence: Int): Boolean {
            // Only the newest received sequence can be acknowledged, so a request superseded
            // before it finished is never confirmed.
            if (sequence != received || sequence < acknowledged) return false
            acknowledged = sequence
            return true
        }
    }

    /** Returns the value to restore, or null when nothing should be restored. */
    fun legacyRestoration(
        previous: Boolean?,
        applied: Boolean?,
        current: Boolean,
        external: Boolean,
    ): Boolean? {
        // Nothing is restored if the current value no longer matches what was applied, because
        // something else has changed it since.
        if (previous == null || applied == null || current != applied) return null
        if (!external) return previous
        // With an external route active, only an applied "on" state is turned back off.
        return if (applied) false else null
    }

    /**
     * Hands out increasing tokens; only the most recently claimed token owns
     * the route until it is released.
     */
    class Ownership {
        private var next = 0L
        private var owner = 0L
        fun claim(): Long {
            val value = next + 1
            next = value
            owner = value
            return value
        }
        /**
         * Token 0 is never handed out, so after release no token owns the route, and each claim
         * supersedes all earlier tokens.
         */
        fun owns(token: Long): Boolean = token > 0L && token == owner
        fun release(token: Long): Boolean = owns(token).also { if (it) owner = 0L }
    }
}
