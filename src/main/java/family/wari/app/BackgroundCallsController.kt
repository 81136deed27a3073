/*
 * Connects the web page shown in a WebView to background incoming-call support. It reads the
 * signed-in member and call token from the page by script, and it runs a step-by-step setup sheet.
 * That sheet asks for notification permission, sends the user to system settings screens and
 * registers the device over the network. The lifecycle hooks (onNavigationStarted, onPageReady,
 * onResume, onPause, destroy) keep visibility and a generation counter current, and every
 * asynchronous page read or network reply checks these before acting. Trips out to a permission
 * dialog or settings screen are tracked by a session ticket and a return marker that onUsablePage
 * later consumes. Calls opened from notification actions are held in memory and passed to page
 * script when the matching member is shown.
 */
package family.wari.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Mutable fields have no locking; the executor's results are posted back with runOnUiThread before
 * any field is touched, so all state changes happen on the UI thread.
 */
class BackgroundCallsController(
    private val activity: Activity,
    private val web: WebView,
    private val callPermissions: CallPermissions
) {
    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
         * other code makes that method return false so the host can handle it.
         */
        const val NOTIFICATION_PERMISSION = 24
    }

    private val store = CallDeviceStore(activity)
    private val testAlert = IncomingCallAlertTest(activity)
    private val setupStore = CallSetupStore(activity)
    /**
     * lazy uses synchronized initialization by default, so the first access may come from the
     * executor thread or a revoke thread without creating two clients.
     */
    private val client by lazy { CallDeviceClient() }
    /**
     * Only written when the user switches calls off from the settings sheet.
     */
    private val alertSetup = activity.getSharedPreferences("call_alert_setup", Context.MODE_PRIVATE)
    /**
     * Single thread, so registrations and revocations run one at a time in submission order; it is
     * shut down in destroy, after which disable no longer queues revocations.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Bumped on navigation start, destroy and disable. readPage and enrollment capture it and
     * ignore replies once it has moved on, so results from an earlier page never act on the
     * current one.
     */
    private var generation = 0L
    /**
     * 0 means no signed-in member is known; set only from page reads.
     */
    private var pageUserId = 0L
    /**
     * True while a register call is in flight; enrollmentSession names the setup session that
     * started it, so closing a different session leaves the flag alone.
     */
    private var enrolling = false
    private var enrollmentSession: CallSetupSession? = null
    private var destroyed = false
    /**
     * Call taken from a notification action, held until the page accepts it or it expires;
     * incomingAnswer records whether the answer action produced it.
     */
    private var incoming: CallPushMessage? = null
    private var incomingAnswer = false
    private var pageUsable = false
    /**
     * Set while startSetup's page read is pending, so repeated onUsablePage calls cannot start a
     * second offer.
     */
    private var offeringSetup = false
    private var visible = false
    private var setupError = false
    private var setupSession: CallSetupSession? = null
    private var setupSheet: CallSetupSheet? = null
    /**
     * Which outside screen setup is waiting on. setupReturnReady is set once the user is back, and
     * setupReturnReading stops a second read while consumeSetupReturn is pending.
     */
    private var setupReturn: SetupReturn? = null
    private var setupReturnReady = false
    private var setupReturnReading = false
    /**
     * Ticket from session.request for the step currently out of the app or enrolling; async
     * callbacks compare it by identity to detect a superseded step.
     */
    private var setupTicket: CallSetupSession.Ticket? = null
    private var notificationRequest: NotificationRequest? = null
    private var setupBlocked = false
    /**
     * Store revision accepted when the setup sheet opened; closeSetup and the welcome step only
     * write choices while the store is still at this revision.
     */
    private var setupRevision = 0L
    private var settingsSheet: IncomingCallSettingsSheet? = null
    /**
     * Starts from the configuration's night-mode bits; applyTheme keeps it current for both
     * sheets.
     */
    private var darkTheme = activity.resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * Reschedules itself every second while the activity is visible and the settings sheet shows,
     * keeping the connection state fresh. It stops on its own once either condition ends. Callers
     * remove pending copies before posting, so only one loop runs.
     */
    private val refreshConnection = object : Runnable {
        override fun run() {
            if (!alive() || !visible ||
                settingsSheet?.isShowing != true) return
            refreshSettings()
            web.postDelayed(this, 1_000)
        }
    }

    init {
        // Create the incoming-call notification channel once.
        web.post {
            if (!alive()) return@post
            // If createChannel throws, markChannelsPrepared is skipped and a later controller
            // tries again; posting delays the work until after construction on the UI thread.
            try {
                if (!setupStore.channelsPrepared()) {
                    IncomingCallNotifications(activity).createChannel()
                    setupStore.markChannelsPrepared()
                }
            } catch (_: RuntimeException) {}
        }
    }

    /**
     * False after destroy or once the activity is finishing; checked first by UI actions and by
     * every asynchronous callback.
     */
    private fun alive() = !destroyed && !activity.isFinishing

    /**
     * Also refreshes the settings sheet, since toasts follow actions that change what the sheet
     * shows.
     */
    private fun toast(resource: Int) {
        if (alive()) {
            Toast.makeText(activity, resource, Toast.LENGTH_LONG).show()
            refreshSettings()
        }
    }

    /**
     * The generation bump makes pending page reads and enrollment replies from the old page ignore
     * themselves. The member id stays 0 until onPageReady reads the new page.
     */
    fun onNavigationStarted() {
        dismissSetup()
        pageUsable = false
        offeringSetup = false
        ++generation
        pageUserId = 0
        BackgroundCallService.setAppVisible(false)
    }

    /**
     * A null page means the URL is not trusted, the script failed or no member config was found. A
     * signed-out page arrives as user id 0.
     */
    fun onPageReady() {
        readPage { page ->
            pageUserId = page?.userId ?: 0
            if (page == null) {
                dismissSetup()
                BackgroundCallService.setAppVisible(false)
                refreshSettings()
                return@readPage
            }
            // An enrollment owned by another member is revoked and cleared. Example: owner 42,
            // signed-out page gives pageUserId 0, 42 != 0, so disable runs.
            if (store.enrollmentOwnerId > 0 && store.enrollmentOwnerId != pageUserId) disable()
            // The service is told the app is in front only when the activity is resumed and a
            // member is known.
            BackgroundCallService.setAppVisible(visible && pageUserId > 0)
            if (visible && pageUserId > 0 && store.credentials() != null) startListener()
            deliverIncoming()
            refreshSettings()
        }
    }

    fun onResume() {
        visible = true
        BackgroundCallService.setActivityVisible(true)
        BackgroundCallService.setAppVisible(pageUserId > 0)
        if (pageUserId > 0 && store.credentials() != null) startListener()
        deliverIncoming()
        // Coming back from a settings screen counts as the return. For the notification dialog,
        // readiness comes from onRequestPermissionsResult instead.
        if (setupReturn == SetupReturn.SETTINGS) setupReturnReady = true
        refreshSettings()
        // Removing first keeps a single refresh loop when resume happens while one is still
        // scheduled.
        web.removeCallbacks(refreshConnection)
        web.post(refreshConnection)
    }

    fun onPause(keepIncomingQuiet: Boolean = false) {
        // Leaving for a permission dialog or settings screen also pauses the activity, so the
        // sheet is kept only when such a return is expected; otherwise it closes as deferred.
        if (setupSession != null && setupReturn == null) dismissSetup()
        visible = false
        BackgroundCallService.setActivityVisible(false)
        web.removeCallbacks(refreshConnection)
        // keepIncomingQuiet lets the caller keep the app-visible flag set while paused, as long as
        // a member is known.
        BackgroundCallService.setAppVisible(keepIncomingQuiet && pageUserId > 0)
    }

    fun destroy() {
        // Set first so any callback already queued sees alive() false. io.shutdown lets queued
        // tasks finish but refuses new ones.
        destroyed = true
        testAlert.stop()
        dismissSetup()
        web.removeCallbacks(refreshConnection)
        settingsSheet?.dismiss()
        settingsSheet = null
        ++generation
        incoming = null
        io.shutdown()
        BackgroundCallService.setActivityVisible(false)
        BackgroundCallService.setAppVisible(false)
    }

    /**
     * There are three paths. A blocked page closes setup. An open session either closes when its
     * context no longer matches, consumes a pending return, or re-renders. With no session, setup
     * may be offered automatically when policy allows.
     */
    fun onUsablePage(usable: Boolean, focused: Boolean, blocked: Boolean) {
        pageUsable = usable
        setupBlocked = blocked
        if (blocked) {
            dismissSetup()
            return
        }
        setupSession?.let { session ->
            if (!session.matches(setupContext())) {
                dismissSetup()
                return
            }
            // Consumes the outside-screen return only once the user is back, no read is already
            // pending and the session may act in the current context.
            if (setupReturnReady && setupReturn != null &&
                !setupReturnReading && session.canAct(setupContext())) {
                consumeSetupReturn(session)
                return
            }
            renderSetup()
            return
        }

        val snapshot = setupStore.snapshot()
        // The caller's focus value replaces the computed one for the offer check.
        val context = setupContext().copy(focused = focused)
        // No offer while one is already pending or the settings sheet is open. The last policy
        // input says whether any enrollment or enabled state exists.
        if (offeringSetup || settingsSheet?.isShowing == true ||
            !CallSetupPolicy.canOffer(snapshot.choice, context,
                store.enrollmentOwnerId > 0 || store.enabled)) return
        startSetup(automatic = true)
    }

    /**
     * Records DEFERRED through the close policy; does nothing when no session is open.
     */
    fun dismissSetup() {
        closeSetup(CallSetupPolicy.Choice.DEFERRED)
    }

    /**
     * member defaults to the cached id; callers pass a freshly read id to check a session against
     * the page as it is now.
     */
    private fun setupContext(member: Long = pageUserId): CallSetupPolicy.Context {
        val snapshot = setupStore.snapshot()
        return CallSetupPolicy.Context(member, generation, snapshot.revision, visible, pageUsable,
            activity.hasWindowFocus() || setupSheet?.hasFocus == true,
            setupBlocked || incoming != null || callPermissions.busy)
    }

    /**
     * Gathered from system services on every call, so each render reflects settings changed
     * outside the app.
     */
    private fun setupFacts(): CallSetupPolicy.Facts {
        val capabilities = PhoneCapabilities.detect(activity)
        val notifications = IncomingCallNotifications(activity)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so earlier
        // versions count as granted.
        val permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // Manufacturer is compared ignoring case; devices matching neither check fall into OTHER,
        // which hides the phone-controls text.
        val vendor = when {
            capabilities.manufacturer.equals("Huawei", true) -> CallSetupPolicy.Vendor.HUAWEI
            CallDiagnosticPolicy.isOppo(capabilities.manufacturer, capabilities.brand) ->
                CallSetupPolicy.Vendor.OPPO
            else -> CallSetupPolicy.Vendor.OTHER
        }
        // The fourth fact is whether the device runs API 34 or later, where full-screen intent use
        // needs its own grant.
        return CallSetupPolicy.Facts(
            permission,
            notifications.enabled(),
            notifications.soundConfigured() &&
                notifications.bannersConfigured(),
            Build.VERSION.SDK_INT >= 34,
            fullScreenAllowed(),
            batteryAllowed(),
            vendor,
            CallDiagnostics.powerSaving(activity))
    }

    /**
     * automatic marks an offer made by onUsablePage. A manual start skips the offer policy and
     * shows a sign-in toast when no member is found.
     */
    private fun startSetup(automatic: Boolean) {
        if (!alive() || !visible || offeringSetup || setupSession != null ||
            callPermissions.busy) return
        // If the stored choice changes while the page read is pending, the revision differs and
        // the offer is dropped.
        val revision = setupStore.snapshot().revision
        offeringSetup = true
        readPage { page ->
            offeringSetup = false
            if (!alive() || !visible || setupStore.snapshot().revision != revision) return@readPage
            if (page == null || page.userId < 1) {
                if (!automatic) toast(R.string.calls_sign_in)
                return@readPage
            }
            pageUserId = page.userId
            if (store.enrollmentOwnerId > 0 && store.enrollmentOwnerId != page.userId) disable()
            val snapshot = setupStore.snapshot()
            // An automatic offer is re-checked with the freshly read member; the later busy checks
            // apply to both kinds.
            if (automatic && !CallSetupPolicy.canOffer(snapshot.choice, setupContext(),
                    store.enrollmentOwnerId > 0 || store.enabled)) return@readPage
            if (!pageUsable || setupBlocked || incoming != null ||
                callPermissions.busy) return@readPage
            // The settings sheet is closed so only one sheet shows at a time.
            settingsSheet?.dismiss()
            settingsSheet = null
            // Records the offer; the accepted revision becomes setupRevision for later writes that
            // depend on it.
            val accepted = setupStore.choose(CallSetupPolicy.offerChoice(snapshot.choice))
            setupRevision = accepted.revision
            val session = CallSetupSession(page.userId, generation, accepted.revision)
            setupSession = session
            setupError = false
            // Each callback checks the captured session by identity, so buttons on a sheet from an
            // earlier session do nothing.
            setupSheet = CallSetupSheet(activity,
                primary = { if (setupSession === session) setupPrimary() },
                skip = { if (setupSession === session) setupSkip() },
                later = { if (setupSession === session) dismissSetup() },
                appSettings = { if (setupSession === session) {
                    openSetupSettings(CallSetupPolicy.Step.PHONE_CONTROLS, Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")))
                } },
                powerSettings = { if (setupSession === session) {
                    openSetupSettings(CallSetupPolicy.Step.PHONE_CONTROLS,
                        Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
                } },
                dismissed = { if (setupSession === session) dismissSetup() })
            // Not-null assertion holds because the field was assigned just above on the same
            // thread.
            setupSheet!!.show(setupState(), darkTheme)
        }
    }

    private fun closeSetup(choice: CallSetupPolicy.Choice) {
        val session = setupSession ?: return
        // Invalidated before the fields are cleared, so callbacks still holding the session fail
        // its own checks.
        session.invalidate()
        setupSession = null
        // Clears the in-flight flag only for this session's enrollment; the register reply then
        // sees the session gone and takes its stale path.
        if (enrollmentSession === session) {
            enrollmentSession = null
            enrolling = false
        }
        setupTicket = null
        setupReturn = null
        setupReturnReady = false
        setupReturnReading = false
        val sheet = setupSheet
        setupSheet = null
        sheet?.dismiss()
        // Writes the close choice only if the store is still at setupRevision, so a choice made
        // elsewhere meanwhile is kept.
        setupStore.chooseIfCurrent(setupRevision,
            CallSetupPolicy.closeChoice(setupStore.snapshot().choice, choice))
    }

    /**
     * The step comes from the session's next(facts), or WELCOME when no session is open. Title,
     * body and button label are then chosen per step.
     */
    private fun setupState(): CallSetupSheet.State {
        val session = setupSession
        val facts = setupFacts()
        val step = session?.next(facts) ?: CallSetupPolicy.Step.WELCOME
        val title = when (step) {
            CallSetupPolicy.Step.WELCOME -> R.string.calls_setup_guide_title
            CallSetupPolicy.Step.NOTIFICATIONS, CallSetupPolicy.Step.APP_NOTIFICATIONS ->
                R.string.calls_setup_notifications_title
            CallSetupPolicy.Step.ENROLLMENT -> R.string.calls_enabling
            CallSetupPolicy.Step.CALL_SOUND -> R.string.calls_setup_sound_title
            CallSetupPolicy.Step.FULL_SCREEN -> R.string.calls_full_screen
            CallSetupPolicy.Step.BATTERY -> R.string.calls_battery_title
            CallSetupPolicy.Step.POWER_SAVING -> R.string.calls_open_power_controls
            // Vendor-specific headings; OTHER falls to the second string, though this step's
            // detail line only appears for other vendors.
            CallSetupPolicy.Step.PHONE_CONTROLS -> if (facts.vendor == CallSetupPolicy.Vendor.HUAWEI)
                R.string.calls_huawei_heading else R.string.calls_oppo_heading
            CallSetupPolicy.Step.DONE -> R.string.calls_setup_done_title
        }
        val body = when (step) {
            CallSetupPolicy.Step.WELCOME -> R.string.calls_setup_guide_body
            CallSetupPolicy.Step.NOTIFICATIONS, CallSetupPolicy.Step.APP_NOTIFICATIONS ->
                R.string.calls_setup_notifications_body
            // After a failed enrollment the body switches to failure text while the step stays on
            // enrollment.
            CallSetupPolicy.Step.ENROLLMENT -> if (setupError) R.string.calls_setup_failed
                else R.string.calls_setup_enrollment_body
            CallSetupPolicy.Step.CALL_SOUND -> R.string.calls_setup_sound_body
            CallSetupPolicy.Step.FULL_SCREEN -> R.string.calls_setup_full_screen_body
            CallSetupPolicy.Step.BATTERY -> R.string.calls_setup_battery_body
            CallSetupPolicy.Step.POWER_SAVING -> R.string.calls_setup_power_saving_body
            CallSetupPolicy.Step.PHONE_CONTROLS -> if (facts.vendor == CallSetupPolicy.Vendor.HUAWEI)
                R.string.calls_setup_huawei_body else R.string.calls_setup_oppo_body
            CallSetupPolicy.Step.DONE -> R.string.calls_setup_done_body
        }
        // Steps not listed share the generic review label.
        val primaryLabel = when (step) {
            CallSetupPolicy.Step.WELCOME -> R.string.calls_setup_continue
            CallSetupPolicy.Step.NOTIFICATIONS -> R.string.calls_setup_allow_notifications
            CallSetupPolicy.Step.ENROLLMENT -> R.string.calls_setup_retry
            CallSetupPolicy.Step.PHONE_CONTROLS -> R.string.calls_setup_reviewed
            CallSetupPolicy.Step.DONE -> R.string.calls_setup_done
            else -> R.string.calls_review_setting
        }
        // Off without stored credentials; connected only when the connection state is READY,
        // otherwise connecting.
        val connection = if (store.credentials() == null) R.string.calls_setup_off
            else when (BackgroundCallConnection.current()) {
                BackgroundCallConnection.State.READY -> R.string.calls_setup_connected
                else -> R.string.calls_setup_connecting
            }
        // Up to three lines joined by newlines. WELCOME omits the connection line. Power saving
        // shows only when known true, not null. The phone-controls line appears only for a
        // recognized vendor on PHONE_CONTROLS or DONE.
        val detail = listOfNotNull(
            if (step == CallSetupPolicy.Step.WELCOME) null else activity.getString(connection),
            if (facts.powerSaving == true) activity.getString(R.string.calls_power_saving_active) else null,
            if (facts.vendor != CallSetupPolicy.Vendor.OTHER &&
                step in setOf(CallSetupPolicy.Step.PHONE_CONTROLS, CallSetupPolicy.Step.DONE))
                activity.getString(if (session?.phoneControlsReviewed == true)
                    R.string.calls_setup_phone_reviewed else R.string.calls_setup_phone_unknown) else null)
            .joinToString("\n")
        // The sheet shows a busy state while the session waits or an enrollment is in flight.
        return CallSetupSheet.State(step, activity.getString(title), activity.getString(body),
            activity.getString(primaryLabel), detail, session?.waiting == true || enrolling,
            CallSetupPolicy.optional(step), step == CallSetupPolicy.Step.PHONE_CONTROLS)
    }

    private fun renderSetup() {
        // Skips the update when the sheet is not showing or the controller is dead.
        if (alive() && setupSheet?.isShowing == true) setupSheet?.update(setupState(), darkTheme)
    }

    /**
     * Acts on the step computed from current facts, so a setting changed outside the app moves the
     * flow on its own.
     */
    private fun setupPrimary() {
        val session = setupSession ?: return
        val context = setupContext()
        if (!session.canAct(context) || session.waiting) return
        when (session.next(setupFacts())) {
            CallSetupPolicy.Step.WELCOME -> {
                if (session.continueSetup(context)) {
                    // A null authorization means the store moved past this offer's revision, so
                    // the sheet closes instead of continuing.
                    if (setupStore.authorizeIfCurrent(setupRevision) == null) {
                        dismissSetup()
                        return
                    }
                    // automaticNotification makes a following notification step open the
                    // permission dialog straight away.
                    advanceSetup(automaticNotification = true)
                }
            }
            CallSetupPolicy.Step.NOTIFICATIONS -> requestSetupNotifications(session)
            CallSetupPolicy.Step.APP_NOTIFICATIONS -> openSetupSettings(
                CallSetupPolicy.Step.APP_NOTIFICATIONS,
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))
            CallSetupPolicy.Step.ENROLLMENT -> enrollForSetup(session)
            CallSetupPolicy.Step.CALL_SOUND -> openSetupSettings(
                CallSetupPolicy.Step.CALL_SOUND,
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, IncomingCallNotifications.CHANNEL_ID))
            // On older versions this step opens nothing here.
            CallSetupPolicy.Step.FULL_SCREEN -> if (Build.VERSION.SDK_INT >= 34) {
                openSetupSettings(CallSetupPolicy.Step.FULL_SCREEN, Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${activity.packageName}")))
            }
            CallSetupPolicy.Step.BATTERY -> openSetupBattery()
            CallSetupPolicy.Step.POWER_SAVING -> openSetupSettings(
                CallSetupPolicy.Step.POWER_SAVING,
                Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
            // Advances only when the session accepts the review.
            CallSetupPolicy.Step.PHONE_CONTROLS -> if (session.reviewedPhone(context)) advanceSetup()
            CallSetupPolicy.Step.DONE -> closeSetup(CallSetupPolicy.Choice.COMPLETED)
        }
    }

    /**
     * Skips the current step, then advances only if the session accepts the skip.
     */
    private fun setupSkip() {
        val session = setupSession ?: return
        if (session.skip(session.next(setupFacts()), setupContext())) advanceSetup()
    }

    /**
     * Only the notification step (when automatic) and the enrollment step start work on their own.
     * Other steps wait for the primary button. A rendered update always follows.
     */
    private fun advanceSetup(automaticNotification: Boolean = false) {
        val session = setupSession ?: return
        if (!session.canAct(setupContext()) || session.waiting) {
            renderSetup()
            return
        }
        when (session.next(setupFacts())) {
            CallSetupPolicy.Step.NOTIFICATIONS ->
                if (automaticNotification) requestSetupNotifications(session)
            CallSetupPolicy.Step.ENROLLMENT -> enrollForSetup(session)
            else -> {}
        }
        renderSetup()
    }

    private fun requestSetupNotifications(session: CallSetupSession) {
        // No runtime permission before Android 13, so the flow moves on at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            advanceSetup()
            return
        }
        // One permission dialog at a time.
        if (notificationRequest != null) return
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial. The stored requested flag tells the two apart, and in the second case
        // the app notification screen opens instead of a dialog.
        if (setupStore.notificationRequested() &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            openSetupSettings(CallSetupPolicy.Step.NOTIFICATIONS,
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))
            return
        }
        // A null ticket means the session refused the step; nothing else happens.
        val ticket = session.request(CallSetupPolicy.Step.NOTIFICATIONS, setupContext()) ?: return
        val request = NotificationRequest(session, ticket)
        notificationRequest = request
        setupTicket = ticket
        setupReturn = SetupReturn.NOTIFICATIONS
        setupReturnReady = false
        setupStore.markNotificationRequested()
        // If the dialog cannot be launched, the return is marked ready so the next onUsablePage
        // re-checks the step.
        try {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION)
        } catch (_: RuntimeException) {
            if (notificationRequest === request) notificationRequest = null
            setupReturnReady = true
        }
        renderSetup()
    }

    /**
     * The return is marked ready in onResume. If no settings screen could open, it is marked ready
     * at once so the flow does not stall.
     */
    private fun openSetupSettings(step: CallSetupPolicy.Step, intent: Intent) {
        val session = setupSession ?: return
        val ticket = session.request(step, setupContext()) ?: return
        setupTicket = ticket
        setupReturn = SetupReturn.SETTINGS
        setupReturnReady = false
        if (!openSettings(intent)) setupReturnReady = true
        renderSetup()
    }

    /**
     * Already exempt: open the general optimization list. Otherwise ask the system to exempt this
     * package directly.
     */
    private fun openSetupBattery() {
        val intent = if (batteryAllowed())
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        else Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${activity.packageName}"))
        openSetupSettings(CallSetupPolicy.Step.BATTERY, intent)
    }

    /**
     * Re-reads the page before trusting the return, since the user may have signed out or switched
     * members while away.
     */
    private fun consumeSetupReturn(session: CallSetupSession) {
        setupReturnReading = true
        val ticket = setupTicket
        readPage { page ->
            if (setupSession !== session || setupTicket !== ticket) return@readPage
            setupReturnReading = false
            if (page == null || !session.accepts(ticket, setupContext(page.userId))) {
                dismissSetup()
                return@readPage
            }
            // If the session does not take the return, the ready flag stays set and the next
            // onUsablePage tries again.
            if (!session.returned(ticket, setupContext(page.userId))) return@readPage
            setupTicket = null
            setupReturn = null
            setupReturnReady = false
            advanceSetup()
        }
    }

    /**
     * Only the answer and open actions are handled. take yields the stored call message or null.
     */
    fun handleIntent(intent: Intent) {
        val action = intent.action
        if (action != PendingCallActions.ACTION_ANSWER &&
            action != PendingCallActions.ACTION_OPEN) return
        val message = PendingCallActions.take(activity, intent, action) ?: return
        // The nonce extra is removed so the same Intent carries no nonce if it is handled again.
        intent.removeExtra(PendingCallActions.EXTRA_NONCE)
        incoming = message
        incomingAnswer = action == PendingCallActions.ACTION_ANSWER
        IncomingCallNotifications(activity).cancel(message.callId)
        deliverIncoming()
    }

    /**
     * Calls wait for a visible, live activity. Later onResume or onPageReady calls retry delivery.
     */
    private fun deliverIncoming() {
        val call = incoming
        if (call == null || !alive() || !visible) return
        // expiresAt is in epoch seconds. Example: expiresAt 1000 with the clock at 1000 s counts
        // as expired because of <=.
        if (call.expiresAt <= System.currentTimeMillis() / 1000) {
            incoming = null
            toast(R.string.calls_expired)
            return
        }
        val credentials = store.credentials()
        // A call for another installation, or with no credentials, is dropped without notice.
        if (credentials == null || credentials.installationId != call.installationId) {
            incoming = null
            return
        }
        val pageUserId = pageUserId
        // A mismatched member or untrusted URL keeps the call for a later attempt rather than
        // dropping it.
        if (pageUserId < 1 || pageUserId != credentials.userId ||
            !UrlPolicy.isTrusted(web.url ?: "")) return
        // The page checks its origin again and returns a Boolean. JSONObject.quote turns the call
        // id into a quoted, escaped string that is embedded as a JavaScript string literal.
        val script = "Boolean(location.origin === '${UrlPolicy.ORIGIN}' && " +
            "window.WariFamilyCalls && window.WariFamilyCalls.openIncoming(" +
            "${JSONObject.quote(call.callId)},$incomingAnswer,${call.expiresAt}))"
        // The result is JSON text, so only "true" consumes the call. Anything else retries after
        // 350 ms, rerunning every check above, for as long as this same call is pending.
        web.evaluateJavascript(script) { consumed ->
            if (!alive() || incoming !== call) return@evaluateJavascript
            if (consumed == "true") incoming = null
            else web.postDelayed({ deliverIncoming() }, 350)
        }
    }

    /**
     * Closes setup first; a sheet already showing is only refreshed.
     */
    fun showSettings() {
        if (!alive()) return
        dismissSetup()
        if (settingsSheet?.isShowing == true) {
            refreshSettings()
            return
        }
        settingsSheet = IncomingCallSettingsSheet(activity,
            toggleEnabled = {
                if (store.enabled && store.enrollment() != null) {
                    setupStore.choose(CallSetupPolicy.Choice.MANUALLY_DISABLED)
                    alertSetup.edit().putBoolean("background_setup_offered_v1", true).apply()
                    disable()
                    toast(R.string.calls_disabled)
                } else enable()
            },
            notifications = { openCallNotificationSettings() },
            battery = { openBatterySettings() },
            microphone = { callPermissions.review(Manifest.permission.RECORD_AUDIO) },
            camera = { callPermissions.review(Manifest.permission.CAMERA) },
            fullScreen = { openFullScreenSettings() },
            sound = { openNotificationSettings() },
            enable = { enable() },
            close = { testAlert.stop(); settingsSheet = null; web.removeCallbacks(refreshConnection) },
            powerSaving = { openSettings(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)) },
            appDetails = { openSettings(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${activity.packageName}"))) },
            incomingSound = { openSettings(Intent(Settings.ACTION_SOUND_SETTINGS)) },
            runTest = {
                if (testAlert.showing()) {
                    testAlert.stop()
                    refreshSettings()
                } else {
                    toast(if (testAlert.start()) R.string.calls_test_posted
                        else R.string.calls_test_blocked)
                }
            },
            copyDiagnostics = { copyDiagnostics() },
            scrollToMicrophone = { enable() })
        // Not-null assertion holds because the field was assigned just above.
        settingsSheet!!.show(settingsState(), darkTheme)
        web.removeCallbacks(refreshConnection)
        web.post(refreshConnection)
    }

    fun applyTheme(isDark: Boolean) {
        // Skips redraws when the theme is unchanged.
        if (darkTheme == isDark) return
        darkTheme = isDark
        refreshSettings()
        renderSetup()
    }

    fun onConfigurationChanged() {
        setupSheet?.reflow()
        settingsSheet?.reflow()
    }

    /**
     * Builds the settings sheet state from current system services and stored history on every
     * refresh.
     */
    private fun settingsState(): IncomingCallSettingsSheet.State {
        val capabilities = PhoneCapabilities.detect(activity)
        // Avoids repeating the maker: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // and with model "X1" gives "Acme X1".
        val deviceName = if (capabilities.model.startsWith(capabilities.manufacturer, true))
            capabilities.model else "${capabilities.manufacturer} ${capabilities.model}".trim()
        val enabled = store.enabled && store.enrollment() != null
        val notifications = IncomingCallNotifications(activity)
        val notificationsEnabled = notifications.enabled()
        val diagnostics = CallDiagnostics.sound(activity)
        val soundBlockers = diagnostics.reasons
            .map(CallDiagnostics::reasonResource)
            .toMutableList()
        // An unset default ringtone adds a blocker. An unknown (null) answer adds an "unknown"
        // note.
        when (diagnostics.policy.defaultRingtoneConfigured) {
            false -> soundBlockers.add(R.string.calls_sound_default_ringtone_none)
            null -> soundBlockers.add(R.string.calls_sound_unknown)
            true -> {}
        }
        val history = CallConnectionHistory(activity).snapshot()
        // Seconds since the last background success, or null if there was none. Example: 150 s is
        // not under 60, so it shows 150 / 60 = 2 minutes; the plural count is clamped to the Int
        // range.
        val lastSuccess = CallDiagnosticPolicy.ageSeconds(history.lastBackgroundSuccess,
            System.currentTimeMillis())
        val lastSuccessText = when {
            lastSuccess == null -> activity.getString(R.string.calls_history_never)
            lastSuccess < 60 -> activity.getString(R.string.calls_history_recent)
            else -> activity.resources.getQuantityString(R.plurals.calls_history_minutes,
                (lastSuccess / 60).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), lastSuccess / 60)
        }
        val badge = AppNotificationBadge(activity)
        // Precedence: an enrollment in flight shows connecting, then off, then notifications
        // blocked, and only then the live connection state.
        val state = when {
            enrolling -> BackgroundCallConnection.State.CONNECTING
            !enabled -> BackgroundCallConnection.State.STOPPED
            !notificationsEnabled -> BackgroundCallConnection.State.BLOCKED
            else -> BackgroundCallConnection.current()
        }
        return IncomingCallSettingsSheet.State(enabled, enrolling, notificationsEnabled,
            batteryAllowed(), deviceName,
            callPermissions.allowed(Manifest.permission.RECORD_AUDIO),
            callPermissions.allowed(Manifest.permission.CAMERA), fullScreenAllowed(),
            badge.canShowBadge(), state, capabilities.manufacturer.equals("Huawei", true),
            BackgroundCallConnection.failureDetail() ?: BackgroundCallConnection.lastFailureDetail(),
            diagnostics.foregroundBlocks.isEmpty() && diagnostics.reasons.isEmpty(),
            notifications.bannersConfigured(),
            soundBlockers.distinct(),
            activity.getString(R.string.calls_ring_volume_value,
                diagnostics.policy.ringVolume?.toString() ?: "?",
                diagnostics.ringMaximum?.toString() ?: "?"),
            CallDiagnosticPolicy.isOppo(capabilities.manufacturer, capabilities.brand),
            CallDiagnosticPolicy.isOppo(capabilities.manufacturer, capabilities.brand) &&
                capabilities.model.equals("PKB110", ignoreCase = true),
            CallDiagnostics.powerSaving(activity), CallDiagnostics.backgroundRestricted(activity),
            lastSuccessText,
            (history.previousGapMillis / 1000),
            testAlert.showing())
    }

    /**
     * Any runtime failure while reaching the clipboard shows the copy-failed toast instead.
     */
    private fun copyDiagnostics() {
        if (!alive()) return
        try {
            activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                ClipData.newPlainText(activity.getString(R.string.calls_diagnostics_heading),
                    CallDiagnostics.export(activity)))
            toast(R.string.calls_diagnostics_copied)
        } catch (_: RuntimeException) {
            toast(R.string.calls_diagnostics_copy_failed)
        }
    }

    fun refreshSettings() {
        if (alive() && settingsSheet?.isShowing == true) settingsSheet?.update(settingsState(), darkTheme)
    }

    /**
     * Manual start, so the offer policy is bypassed and a sign-in toast may show.
     */
    private fun enable() = startSetup(false)

    /**
     * Registers this device for the current member, or reuses a stored enrollment for the same
     * member. Every failure hands the ticket back with the error flag set so the sheet offers
     * retry.
     */
    private fun enrollForSetup(session: CallSetupSession) {
        if (setupSession !== session || !session.canAct(setupContext()) ||
            session.waiting || enrolling) return
        val ticket = session.request(CallSetupPolicy.Step.ENROLLMENT, setupContext()) ?: return
        setupTicket = ticket
        readPage { page ->
            if (setupSession !== session || page == null ||
                !session.accepts(ticket, setupContext(page.userId))) {
                if (setupSession === session) dismissSetup()
                return@readPage
            }
            // Notifications not yet allowed: the ticket goes back without an error, and the next
            // render shows the step the facts now call for.
            if (!setupFacts().notificationPermission ||
                !setupFacts().notificationsEnabled) {
                session.returned(ticket, setupContext(page.userId))
                setupTicket = null
                renderSetup()
                return@readPage
            }
            val existing = store.enrollment()
            // A stored enrollment for this member is re-enabled locally with no network call.
            if (existing != null && existing.userId == page.userId) {
                if (session.accepts(ticket, setupContext(page.userId)) &&
                    store.setEnabled(true) && startListener()) {
                    session.prepared(ticket, setupContext(page.userId))
                    setupTicket = null
                    setupError = false
                    advanceSetup()
                } else {
                    session.returned(ticket, setupContext(page.userId))
                    setupTicket = null
                    setupError = true
                    renderSetup()
                }
                return@readPage
            }
            // A blank cookie for the trusted origin ends the attempt with an error, because
            // registration sends it along with the page token.
            val cookie = CookieManager.getInstance().getCookie(UrlPolicy.ORIGIN).orEmpty()
            if (cookie.isBlank()) {
                session.returned(ticket, setupContext(page.userId))
                setupTicket = null
                setupError = true
                renderSetup()
                return@readPage
            }

            // beginEnrollment can throw; attempt carries the new identity that bind and
            // claimStaleRevocation later take.
            val attempt = try { store.beginEnrollment(page.userId) }
            catch (_: RuntimeException) {
                session.returned(ticket, setupContext(page.userId))
                setupTicket = null
                setupError = true
                renderSetup()
                return@readPage
            }
            val identity = attempt.identity
            // Captured so a navigation or disable during the network call is detected on return.
            val started = generation
            enrolling = true
            enrollmentSession = session
            setupError = false
            renderSetup()
            // Runs on the single executor; any exception becomes a null enrollment.
            io.execute {
                val enrollment = try {
                    client.register(identity, page.token, cookie)
                } catch (_: Exception) { null }
                activity.runOnUiThread {
                    // Cleared only if no other session's enrollment has taken over the flag.
                    if (enrollmentSession === session) {
                        enrolling = false
                        enrollmentSession = null
                    }
                    // The reply is no longer wanted. If registration succeeded and the store
                    // allows it, the new registration is revoked on a plain Thread, since the
                    // executor may already be shut down after destroy.
                    if (!alive() || setupSession !== session ||
                        generation != started || pageUserId != page.userId ||
                        !session.accepts(ticket, setupContext(page.userId))) {
                        if (enrollment != null && store.claimStaleRevocation(attempt)) {
                            val credentials = CallDeviceStore.Credentials(
                                identity.installationId, identity.secret,
                                enrollment.userId, enrollment.expiresAt)
                            Thread { try { client.revoke(credentials) } catch (_: Exception) {} }.start()
                        }
                        return@runOnUiThread
                    }
                    // A failed registration, a different member in the reply or a failed bind
                    // counts as failure. A successful but unbound registration is revoked as
                    // above.
                    if (enrollment == null || enrollment.userId != page.userId ||
                        !store.bind(attempt, enrollment.userId, enrollment.expiresAt)) {
                        if (enrollment != null && store.claimStaleRevocation(attempt)) {
                            val credentials = CallDeviceStore.Credentials(
                                identity.installationId, identity.secret,
                                enrollment.userId, enrollment.expiresAt)
                            Thread { try { client.revoke(credentials) } catch (_: Exception) {} }.start()
                        }
                        session.returned(ticket, setupContext(page.userId))
                        setupTicket = null
                        setupError = true
                        renderSetup()
                        return@runOnUiThread
                    }
                    // Last checks before success: the ticket must still be accepted, enabling must
                    // be stored and the listener must start.
                    if (!session.accepts(ticket, setupContext(page.userId)) ||
                        !store.setEnabled(true) || !startListener()) {
                        session.returned(ticket, setupContext(page.userId))
                        setupTicket = null
                        setupError = true
                        renderSetup()
                        return@runOnUiThread
                    }
                    session.prepared(ticket, setupContext(page.userId))
                    setupTicket = null
                    setupError = false
                    refreshSettings()
                    advanceSetup()
                }
            }
        }
    }

    /**
     * The permission result itself is not read; the next step comes from fresh facts. The pending
     * request is cleared either way, and readiness is set only for the same session, ticket and
     * return kind in a matching context.
     */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        if (requestCode != NOTIFICATION_PERMISSION) return false
        val request = notificationRequest
        notificationRequest = null
        if (request != null && setupSession === request.owner &&
            setupTicket === request.ticket && setupReturn == SetupReturn.NOTIFICATIONS &&
            request.owner.matches(setupContext())) setupReturnReady = true
        return true
    }

    /**
     * The listener starts only when visible, with credentials for the member on the page, and when
     * the stored choice allows it.
     */
    private fun startListener(): Boolean {
        val credentials = store.credentials()
        if (!alive() || !visible || credentials == null ||
            credentials.userId != pageUserId ||
            !CallSetupPolicy.listenerAllowed(setupStore.snapshot().choice, credentials != null))
            return false
        return try {
            BackgroundCallService.start(activity)
            true
        } catch (_: RuntimeException) {
            BackgroundCallConnection.update(BackgroundCallConnection.State.BLOCKED)
            toast(R.string.calls_enable_failed)
            false
        }
    }

    /**
     * Revocation credentials are read before the store is cleared. Local state, inbox, pending
     * actions, notifications, badge and service are then wiped. Revocation is queued only while
     * the executor accepts work, and failures are ignored.
     */
    private fun disable() {
        dismissSetup()
        // Makes any enrollment reply still in flight take its stale path.
        ++generation
        incoming = null
        val credentials = store.revocationCredentials()
        store.clear()
        CallPushInbox(activity).clear()
        PendingCallActions.clear(activity)
        IncomingCallNotifications(activity).cancelAll()
        AppNotificationBadge(activity).clear()
        BackgroundCallService.stop(activity)
        if (credentials != null && !io.isShutdown) {
            io.execute { try { client.revoke(credentials) } catch (_: Exception) {} }
        }
        refreshSettings()
    }

    /**
     * userId 0 with an empty token marks a signed-out page.
     */
    private data class Page(val userId: Long, val token: String)
    private data class NotificationRequest(val owner: CallSetupSession,
        val ticket: CallSetupSession.Ticket)
    private enum class SetupReturn { NOTIFICATIONS, SETTINGS }

    // Reads the signed-in member id and call token from the trusted page, or null.
    private fun readPage(callback: (Page?) -> Unit) {
        // Reports null synchronously when the controller is dead or the URL is not trusted.
        if (!alive() || !UrlPolicy.isTrusted(web.url ?: "")) return callback(null)
        // Captured to drop the reply if navigation, disable or a URL change happened meanwhile.
        val generation = generation
        val url = web.url
        // Returns a JSON string, or null. Signed-out is reported only for a guest body that shows
        // a login form. Member data comes from the JSON text of the wf-family-calls-config
        // element.
        val script = """(function(){try{
            if(location.origin!=='${UrlPolicy.ORIGIN}'||!document.body)return null;
            if(!document.body.classList.contains('wf-member')){
                if(document.body.classList.contains('wf-guest')&&document.querySelector('form#loginbox,form.wf-native-login,form.es-social-signon__form,form.com-users-login__form'))
                    return JSON.stringify({userId:0,signedOut:true});
                return null;
            }
            var n=document.getElementById('wf-family-calls-config');if(!n)return null;
            var c=JSON.parse(n.textContent);return JSON.stringify({userId:c.userId,token:c.token});
            }catch(e){return null;}})()"""
        web.evaluateJavascript(script) { result ->
            if (!alive() || generation != this.generation || web.url != url ||
                !UrlPolicy.isTrusted(web.url ?: "")) return@evaluateJavascript
            var page: Page? = null
            try {
                // evaluateJavascript hands back a JSON-encoded value, so a returned string arrives
                // quoted; nextValue unwraps it. A null result is not a String and becomes "{}",
                // which yields no page.
                val values = JSONObject(JSONTokener(result).nextValue() as? String ?: "{}")
                val id = values.optLong("userId")
                val token = values.optString("token")
                // The token must be 16 to 128 hex characters. Example: userId 7 with token "abc"
                // gives a null page.
                if (values.optBoolean("signedOut") && id == 0L) {
                    page = Page(0, "")
                } else if (id > 0 && Regex("[a-fA-F0-9]{16,128}").matches(token)) {
                    page = Page(id, token)
                }
            } catch (_: Exception) {}
            callback(page)
        }
    }

    private fun batteryAllowed(): Boolean {
        // True when the system exempts this package from battery optimization.
        return activity.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(activity.packageName)
    }

    /**
     * Before API 34 full-screen intents need no separate grant, so this counts as allowed.
     */
    private fun fullScreenAllowed() =
        Build.VERSION.SDK_INT < 34 ||
            activity.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    /**
     * Older versions have no full-screen screen, so app notification settings open instead.
     */
    private fun openFullScreenSettings() {
        if (Build.VERSION.SDK_INT >= 34) openSettings(Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:${activity.packageName}")))
        else openNotificationSettings()
    }

    private fun openNotificationSettings() = openSettings(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))

    private fun openCallNotificationSettings() = openSettings(
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, IncomingCallNotifications.CHANNEL_ID))

    private fun openBatterySettings() = openSettings(if (batteryAllowed())
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    else Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${activity.packageName}")))

    /**
     * Falls back from the requested screen to this app's details, then to the main settings, and
     * toasts only if all three fail. Returns false only in that last case.
     */
    private fun openSettings(intent: Intent): Boolean {
        return try {
            activity.startActivity(intent)
            true
        } catch (_: RuntimeException) {
            try {
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")))
                true
            } catch (_: RuntimeException) {
                try {
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                    true
                } catch (_: RuntimeException) {
                    toast(R.string.no_handler)
                    false
                }
            }
        }
    }
}
