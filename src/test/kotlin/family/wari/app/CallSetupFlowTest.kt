/*
 * Drives MainActivity end to end under Robolectric against a PortalStub holding member 7. It
 * covers the calls setup guide, the calls settings sheet, an answered call reaching the page,
 * signed-out or other members' pages, and the permission offer. play() simulates the page by
 * answering each script the app evaluates in the WebView from page and memberPage, and waitFor
 * repeats idling, answering and checking a condition. Dialogs are read and clicked by label text.
 * Each test first starts the portal and resets the setup choice to FRESH, and afterwards destroys
 * the activity before closing the portal.
 */
package family.wari.app

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import family.wari.app.CallSetupPolicy.Choice
import family.wari.stubs.PortalStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PaintingWebViewShadow::class, RecordingServiceWorkerShadow::class])
class CallSetupFlowTest {
    /**
     * Member 7, with its session cookie and the 32-hex page token the page hands the app.
     */
    private val member = PortalStub.Member(7, "wf_session=s7", "0123456789abcdef0123456789abcdef")
    /**
     * JUnit builds a new instance per test, so each test gets its own created, started and resumed
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val app = activity.application
    private val notification = Manifest.permission.POST_NOTIFICATIONS
    private lateinit var portal: PortalStub
    /** What the page's calls config says; the read's reply is this, JSON-encoded. */
    private var page = JSONObject().put("userId", 7).put("token", member.pageToken)
    /** Whether the page's body says a member is signed in (MainActivity's member check). */
    private var memberPage = false
    /** Every script the page has answered. */
    private val answered = mutableListOf<String>()

    @Before
    fun start() {
        portal = PortalStub(listOf(member)).start()
        // A fresh install: the store's in-memory choice outlives the preferences of earlier tests.
        CallSetupStore(app).choose(Choice.FRESH)
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        portal.close()
    }

    /**
     * Scripts are matched by substring. The calls config read gets page as a JSON string literal
     * via JSONObject.quote, an openIncoming hand-over reports success, the member check gets
     * memberPage, and anything else gets null.
     */
    private fun play() = Shadow.extract<PaintingWebViewShadow>(activity.web).playPage { script ->
        when {
            "wf-family-calls-config" in script -> JSONObject.quote(page.toString())
            "openIncoming" in script -> "true"
            script.startsWith("Boolean(location.origin") -> memberPage.toString()
            else -> "null"
        }
    }.also { answered += it }

    /**
     * Each round idles the main looper so posted work runs, answers the scripts that work queued,
     * then checks, so even an always-true condition gets one full round. The 20 ms sleep gives
     * work off the main looper time to progress, and the check fails the test after 10 s.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            play()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The portal's page loads and finishes, and the page answers what the app asks. */
    private fun open(url: String) {
        activity.web.loadUrl(url)
        val client = shadowOf(activity.web).webViewClient
        // The client's start and finish callbacks are called by hand so the activity reacts as to
        // a finished load.
        client.onPageStarted(activity.web, url, null)
        client.onPageFinished(activity.web, url)
        waitFor("page") { true }
    }


    /**
     * Texts in the latest showing dialog that equal the label's string, or none when no dialog is
     * showing.
     */
    private fun shown(label: Int) = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?.let(::texts).orEmpty().filter { it.text == activity.getString(label) }

    /**
     * A disabled button carrying the label does not count as present.
     */
    private fun has(label: Int) = shown(label).any { it !is Button || it.isEnabled }

    /**
     * single() fails unless exactly one button carries the label.
     */
    private fun click(label: Int) = shown(label).filterIsInstance<Button>().single().performClick()

    /** Checks that the system prompt asks for exactly [permissions], then grants them all. */
    private fun grantAsked(vararg permissions: String) {
        val asked = shadowOf(activity).lastRequestedPermission
        // The asked permissions must match in content and order.
        assertArrayEquals(permissions, asked.requestedPermissions)
        shadowOf(app).grantPermissions(*permissions)
        // Robolectric shows no system prompt, so the grant is applied to the shadow and the result
        // is handed to the activity directly.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Enrolls this phone for member 7 on the stand-in without the guide. */
    private fun enroll(): CallDeviceStore.Credentials {
        val store = CallDeviceStore(app)
        val attempt = store.beginEnrollment(7)
        val enrollment = CallDeviceClient().register(attempt.identity, member.pageToken, member.cookie)
        // Because of &&, setEnabled runs only after a successful bind.
        assertTrue(store.bind(attempt, enrollment.userId, enrollment.expiresAt) && store.setEnabled(true))
        return store.credentials()!!
    }

    @Test
    fun guideEnrollsThisPhoneOnThePortalAndStartsTheListener() {
        // The WebView's cookie store gets member 7's session for the portal origin.
        CookieManager.getInstance().setCookie(UrlPolicy.ORIGIN, member.cookie)
        open(UrlPolicy.HOME)
        // A setup offer needs window focus.
        controller.windowFocusChanged(true)
        waitFor("guide") { has(R.string.calls_setup_guide_title) }
        click(R.string.calls_setup_continue)
        grantAsked(notification)
        // The closing permission dialog hands the focus back, which resumes the guide.
        controller.windowFocusChanged(true)
        waitFor("enrollment") { has(R.string.calls_setup_keep_choices) || has(R.string.calls_setup_done) }
        // Exactly this phone's installation is registered on the portal.
        assertEquals(setOf(CallDeviceStore(app).credentials()!!.installationId), portal.calls.registered)

        // Keep-choices screens may follow one another, so each is passed until none is left.
        while (has(R.string.calls_setup_keep_choices)) click(R.string.calls_setup_keep_choices)
        assertTrue(has(R.string.calls_setup_done_title))
        click(R.string.calls_setup_done)
        assertEquals(Choice.COMPLETED, CallSetupStore(app).snapshot().choice)
        // Finishing records COMPLETED and starts BackgroundCallService.
        assertEquals(BackgroundCallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun settingsSheetRingsATestCopiesDiagnosticsAndTurnsCallsOff() {
        enroll()
        shadowOf(app).grantPermissions(notification)
        // Selecting this options item must open the calls settings sheet.
        activity.onOptionsItemSelected(RoboMenuItem(4))
        assertTrue(has(R.string.calls_settings_title))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        click(R.string.calls_test_button)
        // The test call posts exactly one notification, on the incoming-call channel.
        assertEquals(IncomingCallNotifications.CHANNEL_ID, notifications.allNotifications.single().channelId)
        click(R.string.calls_test_stop)
        assertTrue(notifications.allNotifications.isEmpty())

        click(R.string.calls_copy_diagnostics)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied diagnostics include the listener_running key.
        assertTrue(clip, "listener_running=" in clip)

        click(R.string.calls_disable)
        // Revocation reaches the portal asynchronously, so the test waits for it before checking
        // the choice, the cleared enrollment and the Enable button.
        waitFor("revocation") { portal.calls.registered.isEmpty() }
        assertEquals(Choice.MANUALLY_DISABLED, CallSetupStore(app).snapshot().choice)
        assertNull(CallDeviceStore(app).enrollment())
        assertTrue(has(R.string.calls_enable))
    }

    @Test
    fun answeredCallIsHandedToTheMembersPage() {
        val credentials = enroll()
        open(UrlPolicy.HOME)
        portal.calls.ring(7)
        // Polling with a null argument returns the pending ring as push data, which parse accepts
        // at the current epoch second.
        val ring = CallDeviceClient().check(credentials, null).single()
        val call = CallPushMessage.parse(ring, credentials.installationId, System.currentTimeMillis() / 1000)!!
        // The Answer action's stored intent is delivered to the activity as a new intent.
        val answer = shadowOf(PendingCallActions.create(app, call).answer).savedIntent
        controller.newIntent(answer)
        // The expected hand-over carries the quoted call id, true, and the expiry in epoch
        // seconds.
        val handOver = "window.WariFamilyCalls.openIncoming(${JSONObject.quote(call.callId)},true,${call.expiresAt})"
        waitFor("delivery") { answered.any { handOver in it } }
        // The page took the call, and the used intent hands it over no more.
        answered.clear()
        controller.newIntent(answer)
        controller.pause().resume()
        waitFor("page") { true }
        assertFalse(answered.any { "openIncoming" in it })
    }

    @Test
    fun signedOutAndOtherMembersPagesAndARefusedRegistration() {
        // A signed-out page is offered no guide.
        page = JSONObject().put("userId", 0).put("signedOut", true)
        open(UrlPolicy.HOME)
        controller.windowFocusChanged(true)
        waitFor("page") { true }
        // No dialog at all is shown, and the choice stays FRESH.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(Choice.FRESH, CallSetupStore(app).snapshot().choice)

        // Member 8's page drops member 7's enrollment from the portal.
        enroll()
        // A different member's token on the same portal.
        page = JSONObject().put("userId", 8).put("token", "fedcba9876543210fedcba9876543210")
        open(UrlPolicy.NOTES)
        waitFor("revocation") { portal.calls.registered.isEmpty() }
        assertNull(CallDeviceStore(app).enrollment())

        // Member 8's own guide: the portal refuses the token, so enrollment offers a retry.
        CookieManager.getInstance().setCookie(UrlPolicy.ORIGIN, member.cookie)
        // Notifications are already granted, so Continue needs no prompt here.
        shadowOf(app).grantPermissions(notification)
        controller.windowFocusChanged(true)
        waitFor("guide") { has(R.string.calls_setup_continue) }
        click(R.string.calls_setup_continue)
        // PortalStub knows only member 7, so member 8's token is refused, and the guide offers
        // Retry with nothing registered.
        waitFor("refusal") { has(R.string.calls_setup_failed) }
        assertTrue(has(R.string.calls_setup_retry))
        assertTrue(portal.calls.registered.isEmpty())
    }

    @Test
    fun memberPageOffersTheMissingCallPermissionsOnceAndTheSheetAsksForANewOne() {
        val camera = Manifest.permission.CAMERA
        // A completed setup, so no guide is offered during the next steps.
        CallSetupStore(app).choose(Choice.COMPLETED)
        shadowOf(app).grantPermissions(notification)

        // The sheet's first review, the microphone's, never asked before, brings the system prompt.
        activity.onOptionsItemSelected(RoboMenuItem(4))
        shown(R.string.calls_review_setting).filterIsInstance<Button>().first().performClick()
        grantAsked(Manifest.permission.RECORD_AUDIO)
        // Granting from the sheet shows the optional-setup toast.
        assertEquals(activity.getString(R.string.call_setup_optional), ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().dismiss()

        // A member's page offers the setup, and Continue asks only for what is still off.
        memberPage = true
        open(UrlPolicy.HOME)
        assertTrue(has(R.string.call_setup_title))
        click(R.string.continue_action)
        // Runs the posted permission request before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Notifications and the microphone are already granted, so only the camera is asked for.
        grantAsked(camera)
        assertEquals(activity.getString(R.string.call_setup_ready), ShadowToast.getTextOfLatestToast())

        // The next member page offers nothing again, even with a permission off.
        shadowOf(app).denyPermissions(camera)
        val offer = ShadowDialog.getLatestDialog()
        open(UrlPolicy.NOTES)
        // The latest dialog is still the dismissed offer, so the member page raised no new one.
        assertTrue(offer === ShadowDialog.getLatestDialog() && !offer.isShowing)
    }
}
