/*
 * Controls whether an active call plays through the built-in speaker or the earpiece, and reports
 * the live route back through a feedback callback. A request enters through observe, is checked
 * against a capability snapshot, and is applied by apply. apply switches the audio mode to
 * communication if needed, then sets either the communication device (API 31+) or the legacy
 * speakerphone flag. The settle runnable then polls inspect until the route matches, an external
 * or unsafe route takes over, or a 3-second deadline passes. Ownership state in the companion is
 * shared by every instance, so a new writer first undoes the previous one's routing, and release
 * must be called to restore audio state and unregister listeners.
 */
package family.wari.app

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

/**
 * Every public entry point and callback returns early once released is set or ownerCurrent()
 * returns false, so a stale instance never touches audio state or publishes feedback.
 */
internal class ActiveCallAudioRoute(
    context: Context,
    private val ownerCurrent: () -> Boolean,
    private val publish: (CallAudioRoutePolicy.Feedback) -> Unit
) {
    companion object {
        /**
         * A request that has not reached its expected route within this many milliseconds of being
         * applied is failed with FAILED by inspect.
         */
        private const val SETTLE_MILLIS = 3_000L
        /**
         * Process-wide: claim hands out the token that owns later checks, so at most one instance
         * holding a live token writes routing at a time.
         */
        private val ownership = CallAudioRoutePolicy.Ownership()
        /**
         * Weak, so the last writer can still be reached by claimWriter for cleanup without being
         * kept alive by the companion.
         */
        private var writer: WeakReference<ActiveCallAudioRoute>? = null
        /**
         * Used only on the pre-API-31 path; from API 31 on, route() treats any device other than
         * the two built-ins as external.
         */
        private val EXTERNAL_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_DOCK,
            AudioDeviceInfo.TYPE_AUX_LINE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_HDMI_EARC,
            AudioDeviceInfo.TYPE_BLE_BROADCAST
        )
    }

    private val audio = context.applicationContext.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val sequence = CallAudioRoutePolicy.Sequence()
    /**
     * The applied but unconfirmed request; while it is non-null, settle keeps polling and the
     * published canToggle stays false.
     */
    private var pending: CallAudioRoutePolicy.Request? = null
    private var error = CallAudioRoutePolicy.Error.NONE
    private var lastFeedback: CallAudioRoutePolicy.Feedback? = null
    /**
     * Zero means no ownership is held; clearRouting resets it after releasing.
     */
    private var writerToken = 0L
    /**
     * selectedDevice, selectedSpeaker, previousSpeaker, previousMode and changedMode record what
     * apply changed, so clearRouting can undo only those changes.
     */
    private var selectedDevice: Int? = null
    private var selectedSpeaker: Boolean? = null
    private var previousSpeaker: Boolean? = null
    private var previousMode: Int? = null
    private var changedMode = false
    /**
     * Set by onPause and cleared only when observe sees visible = true; while set, new requests
     * are rejected and toggling is reported as unavailable.
     */
    private var resumeBarrier = false
    private var liveMicrophone = false
    /**
     * Compared against SystemClock.elapsedRealtime, which is monotonic, so wall-clock changes
     * cannot stretch or cut the settle window.
     */
    private var deadline = 0L
    private var released = false
    private var deviceCallbackRegistered = false
    private var communicationCallback:
        AudioManager.OnCommunicationDeviceChangedListener? = null
    private var modeCallback: AudioManager.OnModeChangedListener? = null
    /**
     * Runs listener callbacks on the main looper, so they share one thread with the Handler posts
     * and the state needs no locking.
     */
    private val executor = Executor(main::post)

    private val settle = object : Runnable {
        override fun run() {
            if (released || !ownerCurrent()) return
            // Poll until the pending route settles or the deadline passes.
            inspect()
            // Reschedules every 150 ms; polling stops once a route match, a failure or a foreign
            // route clears pending.
            if (pending != null) main.postDelayed(this, 150)
        }
    }

    private val deviceCallback = object : AudioDeviceCallback() {
        // A device being plugged or unplugged can change the route or make it foreign, so both
        // events re-run inspect.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = inspect()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = inspect()
    }

    /**
     * Registration failures are swallowed; the flags and nullable listener fields record what
     * succeeded, so release unregisters only those.
     */
    init {
        try {
            audio.registerAudioDeviceCallback(deviceCallback, main)
            deviceCallbackRegistered = true
        } catch (_: RuntimeException) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val communication =
                AudioManager.OnCommunicationDeviceChangedListener { inspect() }
            val mode = AudioManager.OnModeChangedListener { inspect() }
            try {
                audio.addOnCommunicationDeviceChangedListener(executor, communication)
                communicationCallback = communication
            } catch (_: RuntimeException) {
            }
            try {
                audio.addOnModeChangedListener(executor, mode)
                modeCallback = mode
            } catch (_: RuntimeException) {
            }
        }
    }

    /**
     * Checks run in order: visibility and microphone, then supported, then canToggle. For example,
     * a request made while the microphone is off is acknowledged with UNAVAILABLE even on a
     * supported device.
     */
    fun observe(microphone: Boolean, visible: Boolean, request: CallAudioRoutePolicy.Request?) {
        if (released || !ownerCurrent()) return
        liveMicrophone = microphone
        if (resumeBarrier) {
            // The request is still acknowledged, so the caller does not wait on it. Even when
            // visible also lifts the barrier in this same call, this request is rejected.
            if (request != null && sequence.accept(request.sequence)) {
                reject(request.sequence, CallAudioRoutePolicy.Error.UNAVAILABLE)
            }
            if (visible) resumeBarrier = false
            inspect()
            return
        }
        if (request != null && sequence.accept(request.sequence)) {
            val capability = snapshot()
            if (!visible || !microphone) {
                reject(request.sequence, CallAudioRoutePolicy.Error.UNAVAILABLE)
            } else if (!capability.supported) {
                reject(request.sequence, CallAudioRoutePolicy.Error.UNSUPPORTED)
            } else if (!capability.canToggle) {
                reject(request.sequence, CallAudioRoutePolicy.Error.UNAVAILABLE)
            } else {
                // A newer request replaces an unsettled one. clearRouting undoes the earlier
                // change and drops ownership, so apply starts again from the original audio state.
                if (pending != null) clearRouting()
                apply(request)
            }
        }
        inspect()
    }

    fun onPause() {
        resumeBarrier = true
        inspect()
    }

    /**
     * Any RuntimeException from AudioManager yields the unavailable capability instead of
     * propagating.
     */
    private fun snapshot(): CallAudioRoutePolicy.Capability = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationSnapshot(audio.getAvailableCommunicationDevices())
        } else {
            val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val devices = CallAudioRoutePolicy.Devices(
                outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE },
                outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER },
                outputs.any { it.isSink && it.type in EXTERNAL_TYPES }
            )
            val mode = mode()
            @Suppress("DEPRECATION")
            val route = when {
                devices.external -> CallAudioRoutePolicy.Route.EXTERNAL
                !devices.earpiece || !devices.speaker -> CallAudioRoutePolicy.Route.UNKNOWN
                audio.isSpeakerphoneOn -> CallAudioRoutePolicy.Route.SPEAKER
                mode == CallAudioRoutePolicy.Mode.COMMUNICATION ->
                    CallAudioRoutePolicy.Route.EARPIECE
                else -> CallAudioRoutePolicy.Route.UNKNOWN
            }
            CallAudioRoutePolicy.capability(mode, route, null, devices)
        }
    } catch (_: RuntimeException) {
        CallAudioRoutePolicy.unavailableCapability()
    }

    private fun mode() = when (audio.mode) {
        AudioManager.MODE_NORMAL -> CallAudioRoutePolicy.Mode.NORMAL
        AudioManager.MODE_IN_COMMUNICATION -> CallAudioRoutePolicy.Mode.COMMUNICATION
        else -> CallAudioRoutePolicy.Mode.OTHER
    }

    private fun communicationSnapshot(
        available: List<AudioDeviceInfo>
    ): CallAudioRoutePolicy.Capability {
        val currentMode = mode()
        // A null communication device maps to UNKNOWN through route().
        val route = route(audio.communicationDevice)
        return CallAudioRoutePolicy.capability(
            currentMode,
            route,
            CallAudioRoutePolicy.Devices(
                earpiece = available.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE },
                speaker = available.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER },
                external = available.any { route(it) == CallAudioRoutePolicy.Route.EXTERNAL }
            )
        )
    }

    /**
     * claimWriter runs first, so another instance's routing is undone before this one changes the
     * mode. If any later check fails, fail calls clearRouting, which restores the mode because
     * changedMode is already set.
     */
    private fun apply(request: CallAudioRoutePolicy.Request) {
        try {
            claimWriter()
            val currentMode = audio.mode
            // Only act in normal or communication mode; any other mode
            // belongs to another call and is left alone.
            if (currentMode != AudioManager.MODE_NORMAL &&
                currentMode != AudioManager.MODE_IN_COMMUNICATION
            ) {
                fail(request.sequence, CallAudioRoutePolicy.Error.UNAVAILABLE)
                return
            }
            if (currentMode == AudioManager.MODE_NORMAL) {
                // Remember the mode so clearRouting can restore it.
                previousMode = currentMode
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                changedMode = true
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val available = audio.getAvailableCommunicationDevices()
                val capability = communicationSnapshot(available)
                if (!capability.supported) {
                    fail(request.sequence, CallAudioRoutePolicy.Error.UNSUPPORTED)
                    return
                }
                if (!capability.canToggle) {
                    fail(request.sequence, CallAudioRoutePolicy.Error.UNAVAILABLE)
                    return
                }
                val desired = if (request.speaker) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                } else {
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
                val target = available.firstOrNull { it.type == desired }
                // A false return means the platform refused the device, which is treated like a
                // missing target.
                if (target == null || !audio.setCommunicationDevice(target)) {
                    fail(request.sequence, CallAudioRoutePolicy.Error.FAILED)
                    return
                }
                selectedDevice = target.id
            } else {
                val capability = snapshot()
                if (!capability.supported) {
                    fail(request.sequence, CallAudioRoutePolicy.Error.UNSUPPORTED)
                    return
                }
                if (!capability.canToggle) {
                    fail(request.sequence, CallAudioRoutePolicy.Error.UNAVAILABLE)
                    return
                }
                @Suppress("DEPRECATION")
                if (previousSpeaker == null) previousSpeaker = audio.isSpeakerphoneOn
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = request.speaker
                selectedSpeaker = request.speaker
            }
            pending = request
            deadline = SystemClock.elapsedRealtime() + SETTLE_MILLIS
            error = CallAudioRoutePolicy.Error.NONE
            // Poll until the route settles or the deadline passes.
            main.post(settle)
        } catch (_: RuntimeException) {
            // Any platform exception rolls back partial changes and acknowledges the request as
            // FAILED.
            fail(request.sequence, CallAudioRoutePolicy.Error.FAILED)
        }
    }

    /**
     * A still-valid token means nothing to do. Otherwise the previous writer's clearRouting runs
     * while that instance still owns its token, so it restores its own changes before a new token
     * is claimed.
     */
    private fun claimWriter() {
        if (ownership.owns(writerToken)) return
        writer?.get()?.takeIf { it !== this }?.clearRouting()
        writerToken = ownership.claim()
        writer = WeakReference(this)
    }

    /**
     * Three cases. Not owning and no pending request: nothing to settle. A foreign route (external
     * device or not safeMode): drop routing and report UNAVAILABLE. Otherwise: compare the pending
     * request's expected route, acknowledging on a match or failing once the deadline has passed.
     */
    private fun inspect() {
        if (released || !ownerCurrent()) return
        val capability = snapshot()
        val foreign = capability.external ||
                capability.route == CallAudioRoutePolicy.Route.EXTERNAL ||
            !capability.safeMode
        if (!ownership.owns(writerToken) &&
            pending == null
        ) {
            // Without ownership and a pending request there is nothing to
            // settle or restore.
        } else if (foreign) {
            val request = pending
            clearRouting()
            if (request != null) sequence.acknowledge(request.sequence)
            error = CallAudioRoutePolicy.Error.UNAVAILABLE
        } else {
            pending?.let { request ->
                val expected = if (request.speaker) {
                    CallAudioRoutePolicy.Route.SPEAKER
                } else {
                    CallAudioRoutePolicy.Route.EARPIECE
                }
                when {
                    capability.route == expected -> {
                        pending = null
                        main.removeCallbacks(settle)
                        sequence.acknowledge(request.sequence)
                        error = CallAudioRoutePolicy.Error.NONE
                    }
                    SystemClock.elapsedRealtime() >= deadline -> fail(
                        request.sequence,
                        CallAudioRoutePolicy.Error.FAILED
                    )
                }
            }
        }

        // Snapshots again because clearRouting or fail above may have changed the route.
        val current = snapshot()
        val feedback = CallAudioRoutePolicy.Feedback(
            acknowledged = sequence.acknowledged,
            supported = current.supported && liveMicrophone,
            route = current.route,
            canToggle = current.canToggle &&
                liveMicrophone &&
                pending == null &&
                !resumeBarrier,
            error = error
        )
        // Publishes only when the feedback differs from the last one by equals, so repeated polls
        // do not flood the callback.
        if (lastFeedback != feedback) {
            lastFeedback = feedback
            publish(feedback)
        }
    }

    /**
     * fail undoes routing before acknowledging; reject only acknowledges and records the error,
     * for requests that never changed anything.
     */
    private fun fail(sequence: Int, reason: CallAudioRoutePolicy.Error) {
        clearRouting()
        reject(sequence, reason)
    }

    private fun reject(sequence: Int, reason: CallAudioRoutePolicy.Error) {
        this.sequence.acknowledge(sequence)
        error = reason
    }

    /**
     * Always forgets pending and the local restore state. Audio state is touched only while this
     * instance still owns its token.
     */
    private fun clearRouting() {
        val owned = ownership.owns(writerToken)
        pending = null
        main.removeCallbacks(settle)
        if (owned) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Clears only when this instance set a device, leaving a device chosen by
                    // someone else untouched.
                    if (selectedDevice != null) audio.clearCommunicationDevice()
                } else {
                    val current = snapshot()
                    // legacyRestoration returns the speakerphone value to set, or null to leave
                    // it, and is consulted only when supported and in safe mode.
                    if (current.supported && current.safeMode) {
                        @Suppress("DEPRECATION")
                        CallAudioRoutePolicy.legacyRestoration(
                            previousSpeaker,
                            selectedSpeaker,
                            audio.isSpeakerphoneOn,
                            current.external
                        )?.let { audio.isSpeakerphoneOn = it }
                    }
                }
            } catch (_: RuntimeException) {
            }
            try {
                // Restores only a mode this instance changed, and only if the mode is still
                // communication, so a mode set meanwhile by someone else is kept.
                if (changedMode && audio.mode == AudioManager.MODE_IN_COMMUNICATION) {
                    previousMode?.let { audio.mode = it }
                }
            } catch (_: RuntimeException) {
            }
            ownership.release(writerToken)
            // The shared weak reference is cleared only if it still points here, since another
            // instance may already have replaced it.
            if (writer?.get() === this) writer = null
        }
        writerToken = 0L
        selectedDevice = null
        selectedSpeaker = null
        previousSpeaker = null
        previousMode = null
        changedMode = false
    }

    /**
     * Idempotent. Routing is restored before callbacks are removed.
     * removeCallbacksAndMessages(null) also drops listener callbacks already queued through
     * executor, and setting released makes any that still run return early.
     */
    fun release() {
        if (released) return
        released = true
        clearRouting()
        main.removeCallbacksAndMessages(null)
        if (deviceCallbackRegistered) {
            try {
                audio.unregisterAudioDeviceCallback(deviceCallback)
            } catch (_: RuntimeException) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationCallback?.let {
                try {
                    audio.removeOnCommunicationDeviceChangedListener(it)
                } catch (_: RuntimeException) {
                }
            }
            modeCallback?.let {
                try {
                    audio.removeOnModeChangedListener(it)
                } catch (_: RuntimeException) {
                }
            }
        }
    }

    /**
     * Any non-null device type other than the two built-ins, such as a headset or a USB device, is
     * reported as EXTERNAL.
     */
    private fun route(device: AudioDeviceInfo?) = when (device?.type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> CallAudioRoutePolicy.Route.SPEAKER
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> CallAudioRoutePolicy.Route.EARPIECE
        null -> CallAudioRoutePolicy.Route.UNKNOWN
        else -> CallAudioRoutePolicy.Route.EXTERNAL
    }
}
