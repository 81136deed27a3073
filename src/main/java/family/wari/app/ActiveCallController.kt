/*
 * Decides when the app may hold a microphone capture lease for a call shown in the WebView, and
 * keeps the background call service and an audio route alive only while that lease holds. Entry
 * points such as beforeMicrophoneGrant, onVisiblePage and the watch runnable call read(), which
 * runs a script in the page and parses a member id and call snapshot. observe() then either starts
 * a lease, refreshes it or tears everything down through stop(). The generation and grantRevision
 * counters let late callbacks detect that the page or grant changed and drop their results. All
 * timers and callbacks run on the main looper, and a weak static reference exposes the current
 * owner by session id.
 */
package family.wari.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Holds the microphone capture lease for an active call on a trusted page and ties the
 * background call service and the audio route to that lease. Observations are accepted only
 * from trusted pages, during a pending media request or while the lease is fresh.
 */
internal class ActiveCallController(
    private val activity: Activity,
    private val web: WebView,
    private val visible: () -> Boolean,
    private val usable: () -> Boolean,
    private val stopBackgroundCapture: () -> Unit,
    private val backgroundUnavailable: () -> Unit
) {
    /**
     * Every delayed timeout and poll is posted here, so destroy() can cancel all of them at once.
     */
    private val main = Handler(Looper.getMainLooper())
    private val lease = ActiveCallLease()
    /**
     * Becomes true once the page received audio media and stays true until onNavigation, gating
     * both new leases and permitted().
     */
    private var audioDocument = false
    private var preparingGrant = false
    private var reading = false
    private var serviceRequested = false
    private var background = false
    private var destroyed = false
    /**
     * Bumped on every navigation; callbacks capture it and discard their results when it has moved
     * on.
     */
    private var generation = 0L
    /**
     * Bumped per grant read and on rejection or navigation, so only the newest grant read may act.
     */
    private var grantRevision = 0L
    private var ownerId = 0L
    private var audioRoute: ActiveCallAudioRoute? = null
    /**
     * Polls the page about once a second while a lease exists; the reading flag keeps reads from
     * overlapping, and a result is dropped if the session changed during the read.
     */
    private val watch = object : Runnable {
        override fun run() {
            if (destroyed || lease.session == null) return
            if (!permitted()) {
                stop(true)
                return
            }
            if (!reading) {
                reading = true
                val session = lease.session
                read { state, member ->
                    reading = false
                    if (lease.session == session) observe(state, member)
                }
            }
            // observe() may have stopped the lease, in which case polling ends here.
            if (lease.session != null) main.postDelayed(this, 1_000L)
        }
    }

    fun beforeMicrophoneGrant(requestCurrent: () -> Boolean, complete: () -> Unit) {
        if (!visible() || destroyed) { complete(); return }
        val observingGeneration = generation
        val revision = ++grantRevision
        read { state, member ->
            if (
                destroyed ||
                generation != observingGeneration ||
                grantRevision != revision ||
                !requestCurrent()
            ) { complete(); return@read }
            if (
                visible() &&
                trusted() &&
                member > 0 &&
                state != null &&
                ActiveCallLease.eligible(state) &&
                microphoneAllowed()
            ) {
                // Lets permitted() pass before audioDocument is set, so the lease survives while
                // the permission sheet is showing.
                preparingGrant = true
                // A lease held for another member or call is cleared before the permission sheet.
                if (lease.session != null && (ownerId != member || lease.session != state.id)) {
                    stop(false)
                }
                // Either no lease existed or the mismatched one was just cleared, so a fresh lease
                // is begun for this member and call.
                if (lease.session == null) start(state, member)
            }
            complete()
        }
    }

    fun mediaGranted(audio: Boolean) {
        preparingGrant = false
        audioDocument = audioDocument || audio
        if (lease.session != null) scheduleRead()
    }

    fun mediaRejected() {
        // Invalidate any grant read still in flight.
        grantRevision += 1
        preparingGrant = false
        // A document that already had audio granted keeps its lease; otherwise the lease prepared
        // for the grant is released.
        if (!audioDocument) stop(false)
    }

    fun onVisiblePage() {
        if (!visible() || !audioDocument || reading || lease.session != null || destroyed) return
        reading = true
        read { state, member ->
            reading = false
            if (lease.session == null) observe(state, member)
        }
    }

    /**
     * A member of -1 means the read timed out and is ignored; 0 means no data or an untrusted
     * page. With a lease owned by member 7, a result of 0 fails the owner check and stops with
     * background termination.
     */
    fun observe(state: ActiveCallLease.State?, member: Long) {
        if (destroyed || member < 0) return
        if (lease.session == null) {
            // Capture starts only for a page that published an authenticated member id.
            if (!visible() || !audioDocument || member <= 0) return
            // Starting needs the microphone reported on, while refresh() tolerates its absence
            // inside the startup window.
            if (state?.microphone == true) {
                if (ActiveCallLease.eligible(state) && trusted() && microphoneAllowed()) start(state, member)
            }
            return
        }
        if (
            member != ownerId ||
            !trusted() ||
            !microphoneAllowed() ||
            !lease.refresh(state, SystemClock.elapsedRealtime())
        ) { stop(true); return }
        // The audio route sees the snapshot only after the lease refresh succeeded.
        state?.let {
            audioRoute?.observe(
                microphone = it.microphone,
                visible = visible(),
                request = it.routeRequest
            )
        }
    }

    /**
     * Returns whether capture may continue in the background; if not, the lease is released
     * without stopping background capture.
     */
    fun onPause(): Boolean {
        background = true
        audioRoute?.onPause()
        if (!canContinue()) { stop(false); return false }
        setBackground(true)
        scheduleRead()
        return true
    }

    fun onResume() {
        background = false
        if (lease.session != null) {
            setBackground(false)
            scheduleRead()
        }
    }

    fun canContinue(): Boolean {
        return audioDocument && serviceRequested && permitted()
    }

    fun endFromNotification(session: String) {
        if (lease.session != session || !permitted()) return
        val observingGeneration = generation
        // Release the capture at once; background capture is stopped once the page answered
        // or the timeout passed, whichever comes first.
        stop(false)
        // Both the one-second timer and the script callback call complete; this flag lets only the
        // first one act.
        var completed = false
        val complete = {
            if (!completed) {
                completed = true
                if (
                    !destroyed &&
                    observingGeneration == generation &&
                    background &&
                    lease.session == null
                ) stopBackgroundCapture()
            }
        }
        main.postDelayed(complete, 1_000L)
        // With an untrusted page nothing is sent; complete still stops background capture only if
        // no new lease or navigation intervened.
        if (!trusted()) { complete(); return }
        try {
            web.evaluateJavascript(
                "(function(){return location.origin==='${UrlPolicy.ORIGIN}'&&" +
                    "window.WariFamilyCalls&&window.WariFamilyCalls.endNativeCall(" +
                    "${JSONObject.quote(session)});})()"
            ) { complete() }
        } catch (_: RuntimeException) {
            complete()
        }
    }

    fun serviceFailed(session: String) {
        if (lease.session != session) return
        stop(true)
        if (visible()) backgroundUnavailable()
    }

    /**
     * Resets all per-document state; the generation bump silences pending reads and route
     * callbacks of the old page.
     */
    fun onNavigation() {
        generation += 1
        grantRevision += 1
        preparingGrant = false
        audioDocument = false
        reading = false
        stop(false)
    }

    fun onUnavailable() {
        // Captured first because onNavigation clears the session.
        val shouldStop = background && lease.session != null
        onNavigation()
        if (shouldStop) stopBackgroundCapture()
    }

    fun destroy() {
        onNavigation()
        // Set after onNavigation so stop() still runs its full teardown.
        destroyed = true
        main.removeCallbacksAndMessages(null)
    }

    private fun start(state: ActiveCallLease.State, member: Long) {
        if (!visible() || !trusted() || !microphoneAllowed()) return
        // begin() rejects ineligible states, and eligibility requires a validated id, so the
        // checkNotNull below cannot fail.
        if (!lease.begin(state, SystemClock.elapsedRealtime())) return
        ownerId = member
        CURRENT = WeakReference(this)
        // If the service cannot be started, the lease is undone at once and the page is told
        // background capture is unavailable.
        serviceRequested = ActiveCallService.start(activity, checkNotNull(state.id))
        if (!serviceRequested) {
            stop(false)
            backgroundUnavailable()
            return
        }
        // The route's callbacks capture these values so they go silent after navigation or a
        // change of call.
        val observingGeneration = generation
        val observingSession = state.id
        audioRoute = ActiveCallAudioRoute(
            context = activity,
            ownerCurrent = {
                generation == observingGeneration &&
                    lease.session == observingSession &&
                    ownerId == member &&
                    permitted()
            },
            publish = { rendered ->
                // Report the route only while this lease still owns the same page and call.
                if (
                    generation == observingGeneration &&
                    lease.session == observingSession &&
                    trusted()
                ) {
                    // String values go through JSONObject.quote, while the boolean fields are
                    // interpolated directly.
                    val script =
                        "(function(){if(location.origin==='${UrlPolicy.ORIGIN}'&&" +
                            "window.WariFamilyCalls&&typeof window.WariFamilyCalls." +
                            "setNativeAudioRoute==='function')" +
                            "window.WariFamilyCalls.setNativeAudioRoute(" +
                            "${JSONObject.quote(observingSession)},${rendered.acknowledged},${rendered.supported}," +
                            "${JSONObject.quote(rendered.route.wire)},${rendered.canToggle},${JSONObject.quote(rendered.error.name)});" +
                            "})()"
                    try { web.evaluateJavascript(script, null) }
                    catch (_: RuntimeException) { /* A discarded WebView no longer owns any route. */ }
                }
            }
        )
        scheduleRead()
    }

    private fun scheduleRead() {
        // Removing before posting keeps at most one pending watch and makes the next poll run
        // promptly.
        main.removeCallbacks(watch)
        if (lease.session != null) main.post(watch)
    }

    private fun microphoneAllowed(): Boolean =
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun trusted(): Boolean =
        !destroyed && usable() && UrlPolicy.isTrusted(web.url.orEmpty())

    /**
     * Checked on every poll; it fails once the lease goes stale, which stops capture.
     */
    private fun permitted(): Boolean =
        trusted() &&
            microphoneAllowed() &&
            (audioDocument || preparingGrant) &&
            lease.isFresh(SystemClock.elapsedRealtime())

    /**
     * Calls back with (state, member): member is -1 on timeout, 0 when the page is untrusted,
     * changed or returned nothing usable, otherwise the page's positive user id.
     */
    private fun read(callback: (ActiveCallLease.State?, Long) -> Unit) {
        if (!trusted()) { callback(null, 0); return }
        val observingGeneration = generation
        // Compared when the result arrives, to reject answers from a page that navigated during
        // evaluation.
        val observingUrl = web.url
        var completed = false
        val timeout = Runnable {
            if (!completed) {
                completed = true
                if (!destroyed && observingGeneration == generation) callback(null, -1)
            }
        }
        // If the page does not answer within two seconds, the timeout reports member -1.
        main.postDelayed(timeout, 2_000)
        try {
            // Read only the member id and the call snapshot from the page.
            web.evaluateJavascript(
                "(function(){try{" +
                    "if(location.origin!=='${UrlPolicy.ORIGIN}'||" +
                    "!document.body.classList.contains('wf-member'))return null;" +
                    "var n=document.getElementById('wf-family-calls-config'),c=n&&JSON.parse(n.textContent);" +
                    "if(!c||!Number.isSafeInteger(c.userId)||c.userId<=0)return null;" +
                    "return {member:c.userId,call:window.WariFamilyCalls&&window.WariFamilyCalls.nativeCallState()};" +
                    "}catch(e){return null;}})()"
            ) { raw ->
                if (completed) return@evaluateJavascript
                completed = true
                main.removeCallbacks(timeout)
                // Results for a destroyed controller or an older document are dropped without
                // calling back.
                if (destroyed || observingGeneration != generation) return@evaluateJavascript
                if (web.url != observingUrl || !trusted()) {
                    callback(null, 0); return@evaluateJavascript
                }
                // A script result of null arrives as the text "null", which fails to parse and
                // yields member 0.
                val value = try { JSONObject(raw) } catch (_: Exception) { null }
                callback(parse(value?.optJSONObject("call")), value?.optLong("member") ?: 0)
            }
        } catch (_: RuntimeException) {
            if (!completed) {
                completed = true
                main.removeCallbacks(timeout)
                callback(null, 0)
            }
        }
    }

    private fun setBackground(value: Boolean) {
        val session = lease.session ?: return
        if (!trusted()) return
        try {
            web.evaluateJavascript(
                "(function(){if(location.origin===" +
                    "'${UrlPolicy.ORIGIN}'&&window.WariFamilyCalls)" +
                    "window.WariFamilyCalls.setNativeBackground(" +
                    "${JSONObject.quote(session)},$value);})()",
                null
            )
        } catch (_: RuntimeException) {
            // Failing to notify an active owned capture is an urgent authority loss.
            stop(true)
        }
    }

    private fun stop(terminateBackground: Boolean) {
        // Computed before teardown because lease.clear() and the reset below erase the evidence of
        // ownership.
        val hadOwner = lease.session != null || serviceRequested
        audioRoute?.release()
        audioRoute = null
        lease.clear()
        ownerId = 0
        serviceRequested = false
        main.removeCallbacks(watch)
        // Only clears the static owner if it still points at this controller, not at a newer one.
        if (CURRENT?.get() == this) CURRENT = null
        if (hadOwner) ActiveCallService.stop(activity)
        // Background capture is stopped only when requested and the activity is currently paused.
        if (hadOwner && terminateBackground && background) stopBackgroundCapture()
    }

    companion object {
        /**
         * Held weakly so a destroyed activity's controller does not stay reachable through the
         * companion.
         */
        private var CURRENT: WeakReference<ActiveCallController>? = null

        /**
         * Gives the owner only if it holds this exact session and still passes permitted().
         */
        fun owner(session: String): ActiveCallController? =
            CURRENT?.get()?.takeIf { it.lease.session == session && it.permitted() }

        fun parse(value: JSONObject?): ActiveCallLease.State? {
            if (value == null) return null
            // active and microphone must be real JSON booleans; any other type makes the whole
            // snapshot null.
            val active = value.opt("active") as? Boolean ?: return null
            val microphone = value.opt("microphone") as? Boolean ?: return null
            val routeRequest = value.optJSONObject("routeRequest")
            return ActiveCallLease.State(
                id = value.opt("id") as? String,
                active = active,
                stage = value.opt("stage") as? String ?: "",
                microphone = microphone,
                routeRequest = CallAudioRoutePolicy.request(
                    sequence = routeRequest?.opt("sequence"),
                    speaker = routeRequest?.opt("speaker")
                )
            )
        }
    }
}
