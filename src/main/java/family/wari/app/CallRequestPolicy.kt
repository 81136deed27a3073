package family.wari.app

/** Staged request budgets for one Call exchange. */
object CallRequestPolicy {
    val enrollment = CallRequestBudget(15_000, 5_000, 5_000)

    // The check exchange gets a longer budget than other actions.
    private val check = CallRequestBudget(20_000, 6_000, 12_000)

    private val action = CallRequestBudget(7_000, 3_500, 3_500)

    /**
     * Only the exact, case-sensitive name "check" gets the longer budget; any other name,
     * including an empty one, gets the action budget.
     */
    fun forAction(name: String): CallRequestBudget =
        if (name == "check") check else action

    /** Network timeouts wait 1, 3, 6, then 8 seconds; other failures wait 8 seconds once, then 16. */
    fun retrySeconds(failure: CallConnectionFailure?, consecutiveFailures: Int): Long = when {
        failure == CallConnectionFailure.NETWORK_TIMEOUT -> when (consecutiveFailures) {
            1 -> 1L
            2 -> 3L
            3 -> 6L
            else -> 8L
        }
        // For a null or non-timeout failure, a count of one or less waits 8 seconds.
        consecutiveFailures <= 1 -> 8L
        else -> 16L
    }
}
