/*
 * Exercises the active-call path of MainActivity under Robolectric by playing the page by hand:
 * the test hands a capture request to the chrome client, checks the script the activity sent last
 * through the shadow WebView and answers its callback. It then checks what follows: the lease
 * owner, the foreground microphone service, the audio route and the foreground ringtone. Each test
 * gets a freshly resumed activity and ends with pause, stop and destroy. The helpers go in a fixed
 * order: ask delivers the request, page answers the pending read, and startCall chains both with
 * RECORD_AUDIO held.
 */
package family.wari.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.PermissionRequest
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PaintingWebViewShadow::class, RecordingServiceWorkerShadow::class])
class ActiveCallTest {
    /**
     * setup() runs create, start and resume, so each test begins with the activity resumed and its
     * first incoming-call read already posted.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val app = activity.application
    /**
     * Serves as the call id in every page reply and as the key ActiveCallController.owner is
     * looked up by.
     */
    private val session = "0123456789abcdef0123456789abcdef"
    private val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
    private val service = ComponentName(activity, ActiveCallService::class.java)

    @After
    fun tearDown() {
        // Pausing first stops the incoming watch and the ringtone before the activity is
        // destroyed.
        controller.pause().stop().destroy()
    }

    /** A page's getUserMedia request as the WebView hands it over. */
    private class Media(private val from: String, private val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * The route text is spliced in after the microphone flag, so it must start with a comma; for
     * example, ,"routeRequest":{...} yields ..."microphone":true,"routeRequest":{...}}}.
     */
    private fun call(microphone: Boolean = true, route: String = "") =
        """{"member":7,"call":{"id":"$session","active":true,"stage":"connected","microphone":$microphone$route}}"""

    /** Plays the page: checks the script the app sent last and answers it. */
    private fun page(expect: String, reply: String) {
        // Running the posted work that is already due first makes the script the activity just
        // queued the last one evaluated.
        ShadowLooper.idleMainLooper()
        val web = shadowOf(activity.web)
        // The script itself is the failure message, so a mismatch shows what was actually sent.
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains(expect))
        // Only the most recent callback is answered; earlier reads stay unanswered.
        web.lastEvaluatedJavascriptCallback.onReceiveValue(reply)
        ShadowLooper.idleMainLooper()
    }

    private fun ask(request: Media) {
        shadowOf(activity.web).webChromeClient.onPermissionRequest(request)
        ShadowLooper.idleMainLooper()
    }

    /** Grant with RECORD_AUDIO held: the read starts the lease, the service comes up in front. */
    private fun startCall(): ServiceController<ActiveCallService> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val request = Media(UrlPolicy.ORIGIN + "/", audio)
        ask(request)
        // The controller reads the page before the grant is given, so the grant can only be
        // checked after this reply.
        page("location.origin!=='${UrlPolicy.ORIGIN}'", call())
        assertArrayEquals(arrayOf(audio), request.granted)
        // The intent the controller sent is replayed to build the service, so the service receives
        // the same extras it would get from the system.
        val started = shadowOf(app).nextStartedService
        assertEquals(service, started.component)
        // Start flags 0 and start id 1; the end action later arrives with id 2.
        return Robolectric.buildService(ActiveCallService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun grantedAudioStartsTheLeaseAndTheMicrophoneService() {
        val running = startCall().get()
        val shown = shadowOf(running).lastForegroundNotification
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, running.foregroundServiceType)
        assertEquals(activity.getString(R.string.active_call_title), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(activity.getString(R.string.active_call_audio), shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(activity.getString(R.string.active_call_end), shown.actions.single().title.toString())
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        assertNotNull(ActiveCallController.owner(session))
    }

    @Test
    fun captureGoesOnInTheBackgroundUntilEndedFromTheNotification() {
        val running = startCall()
        // The watch's read stays unanswered, so the pause's script is the last one sent.
        controller.pause()
        val web = shadowOf(activity.web)
        assertEquals(
            "window.WariFamilyCalls.setNativeBackground(${JSONObject.quote(session)},true)",
            Regex("window\\.WariFamilyCalls\\.setNativeBackground\\([^)]*\\)").find(web.lastEvaluatedJavascript)?.value,
        )
        // The paused activity left the WebView running because the active call kept it capturing.
        assertFalse(web.wasOnPauseCalled())
        assertNull(shadowOf(app).nextStoppedService)

        // The end intent is taken from the notification's single action and delivered straight to
        // the running service.
        val end = shadowOf(shadowOf(running.get()).lastForegroundNotification.actions.single().actionIntent).savedIntent
        running.get().onStartCommand(end, 0, 2)
        assertEquals(service, shadowOf(app).nextStoppedService.component)
        // The end action asks the page to hang up; the reply true confirms it did.
        page("endNativeCall(${JSONObject.quote(session)})", "true")
        // The page has hung up, so the paused WebView stops capturing.
        assertTrue(web.wasOnPauseCalled())
        assertNull(ActiveCallController.owner(session))
    }

    @Test
    fun aRouteRequestIsAppliedAndReportedToThePage() {
        val manager = app.getSystemService(AudioManager::class.java)
        // Offering both the earpiece and the speaker lets a speaker request be met.
        shadowOf(manager).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        startCall()
        // The request carries sequence 1, and the reply script reports that sequence back with the
        // chosen device.
        page("nativeCallState()", call(route = ""","routeRequest":{"sequence":1,"speaker":true}"""))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, manager.communicationDevice!!.type)
        assertTrue(
            shadowOf(activity.web).lastEvaluatedJavascript,
            shadowOf(activity.web).lastEvaluatedJavascript.contains(
                "setNativeAudioRoute(${JSONObject.quote(session)},1,true,\"speaker\",true,\"NONE\")",
            ),
        )
    }

    @Test
    fun theForegroundRingtonePlaysForThePagesIncomingCallAndStopsOnPause() {
        // Notifications allowed, no interruption filter, a nonzero ring volume, and a playable
        // ringtone with a 30-second duration let the ringtone reach a play request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSystemService(NotificationManager::class.java).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, "content://media/internal/audio/media/1")
        // Matches readIncoming's shape: the expiry is in wall-clock milliseconds, here 30 seconds
        // ahead.
        val incoming = """{"id":"$session","expiresAt":${System.currentTimeMillis() + 30_000}}"""
        // This read comes from the incoming watch that was posted at resume.
        page("location.origin!=='${UrlPolicy.ORIGIN}'||!document.body.classList.contains('wf-member')", incoming)
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("window.WariFamilyCalls.nativeIncomingCallState()"))
        val ringing = CallRingtoneDiagnostics.snapshot()
        assertEquals(CallRingtoneDiagnostics.Outcome.PLAY_REQUESTED, ringing.outcome)

        // After the pause the same call starts a new ringtone, so the first one was stopped.
        controller.pause().resume()
        page("nativeIncomingCallState()", incoming)
        // A new snapshot object means playback was requested again, not reused.
        assertNotSame(ringing, CallRingtoneDiagnostics.snapshot())
        assertEquals(CallRingtoneDiagnostics.Outcome.PLAY_REQUESTED, CallRingtoneDiagnostics.snapshot().outcome)
    }

    @Test
    fun refusedMicrophoneOtherOriginsAndAStaleLeaseEndCapture() {
        // Without RECORD_AUDIO the request waits for the prompt; a refusal denies it.
        val refused = Media(UrlPolicy.ORIGIN, audio)
        ask(refused)
        // Even without RECORD_AUDIO, the state read comes before the permission prompt.
        page("nativeCallState()", call())
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), prompt.requestedPermissions)
        // The code is the activity's media request code, so the result reaches answerMedia, which
        // denies the request because the permission is still missing.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(refused.denied)
        assertNull(shadowOf(app).nextStartedService)

        // Another origin is refused before the page is asked anything.
        val foreign = Media(UrlPolicy.AI_ORIGIN, audio)
        // Captured before asking, to show that the foreign request sends no script.
        val sent = shadowOf(activity.web).lastEvaluatedJavascript
        ask(foreign)
        assertTrue(foreign.denied)
        assertEquals(sent, shadowOf(activity.web).lastEvaluatedJavascript)

        // A page without a member gets its grant but no lease.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val guest = Media(UrlPolicy.ORIGIN, audio)
        ask(guest)
        // A null state means no member and no call, so the request is granted but no lease is
        // taken.
        page("nativeCallState()", "null")
        assertArrayEquals(arrayOf(audio), guest.granted)
        assertNull(shadowOf(app).nextStartedService)

        // A lease the page stops confirming runs out after the watchdog, in the background too.
        startCall()
        controller.pause()
        // Idling past the watchdog runs the delayed expiry even while paused, because the lease is
        // not renewed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActiveCallLease.WATCHDOG_MILLIS + 1_000))
        assertEquals(service, shadowOf(app).nextStoppedService.component)
        assertTrue(shadowOf(activity.web).wasOnPauseCalled())
        assertNull(ActiveCallController.owner(session))
    }
}
