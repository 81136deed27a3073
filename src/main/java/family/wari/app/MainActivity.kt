package family.wari.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The launcher activity: the portal in a WebView, with a startup intro, bundled assets, the
 * offline page, the recovery screen, sharing, downloads, app updates, active-call capture and
 * the ringtone for a call the page shows.
 */
class MainActivity : Activity() {
    companion object {
        private const val MENU_SHARE = 1
        private const val MENU_REFRESH = 2
        private const val MENU_UPDATE = 3
        private const val MENU_CALLS = 4
        private const val MAX_REDIRECTS = 5
        private const val LANGUAGE = "startup_language"
        /** CallPermissions answers its own code (25); this one belongs to the page's media request. */
        private const val MEDIA_PERMISSION = 26
    }

    lateinit var web: WebView
    var intro: Intro? = null
    /** Raised whenever a new WebView replaces the old one, so its late paint callbacks are ignored. */
    var chromeEpoch = 0L
    var introPaintPending = false
    var resumed = false
    var pageFailed = false
    var recoveryVisible = false
    private var destroyed = false
    private var paintRequest = 0L
    private lateinit var frame: FrameLayout
    private lateinit var localAssets: LocalAssetStore
    private val downloads = Executors.newSingleThreadExecutor()
    private var download: DownloadCancellation? = null
    private lateinit var callPermissions: CallPermissions
    private lateinit var ringtone: ForegroundCallRingtone
    /** The controllers of the current WebView; each WebView gets its own. */
    private var activeCalls: ActiveCallController? = null
    private var backgroundCalls: BackgroundCallsController? = null
    /** The page's capture request kept until the RECORD_AUDIO answer arrives. */
    private var pendingMedia: PermissionRequest? = null
    private val main = Handler(Looper.getMainLooper())
    /** Raised when the ringtone stops, so a read sent before that cannot start it again. */
    private var incomingEpoch = 0L
    /** Reads the page's incoming call once a second while the activity is resumed. */
    private val incomingWatch = object : Runnable {
        override fun run() {
            if (!resumed || recoveryVisible || !::web.isInitialized) return
            readIncoming()
            main.postDelayed(this, 1_000L)
        }
    }
    private lateinit var updates: AppUpdatesController
    private val dark get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    fun alive() = !destroyed && !isFinishing && !isDestroyed

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localAssets = LocalAssetStore(this)
        callPermissions = CallPermissions(this) { backgroundCalls?.refreshSettings() }
        ringtone = ForegroundCallRingtone(this)
        updates = AppUpdatesController(this) { dark }
        frame = FrameLayout(this)
        setContentView(frame)
        // Reading and hashing the bundled files is disk work, so it stays off the main thread.
        Thread { localAssets.prewarm() }.start()
        try {
            ServiceWorkerController.getInstance()
                .setServiceWorkerClient(PublicAssetServiceWorkerClient(localAssets))
        } catch (_: Exception) {
            // Without a service worker controller, page requests are still served by the client.
        }
        openPortal()
        backgroundCalls?.handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        backgroundCalls?.handleIntent(intent)
    }

    /** Builds a new WebView in place of any earlier one and loads the start page. */
    private fun openPortal() {
        // The old page's controller and media request go with its WebView.
        activeCalls?.destroy()
        activeCalls = null
        backgroundCalls?.destroy()
        backgroundCalls = null
        pendingMedia = null
        val view = try {
            WebView(this)
        } catch (error: Exception) {
            showRecovery(error, "webview")
            return
        }
        chromeEpoch++
        introPaintPending = false
        pageFailed = false
        recoveryVisible = false
        web = view
        configure(view)
        activeCalls = ActiveCallController(
            this,
            view,
            visible = { resumed },
            usable = { view === web && !recoveryVisible && UrlPolicy.isTrusted(view.url.orEmpty()) },
            // Pausing the WebView is what stops the page's capture once the lease is gone.
            stopBackgroundCapture = {
                try {
                    view.onPause()
                } catch (_: Exception) {
                }
            },
            backgroundUnavailable = { toast(R.string.active_call_background_unavailable) },
        )
        backgroundCalls = BackgroundCallsController(this, view, callPermissions).also {
            if (resumed) it.onResume()
        }
        frame.removeAllViews()
        frame.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        intro = Intro().also { frame.addView(it.root) }
        view.loadUrl(UrlPolicy.startupHome(preferences().getString(LANGUAGE, null)))
    }

    private fun configure(view: WebView) {
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        try {
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        } catch (_: Exception) {
        }
        view.webViewClient = PortalClient()
        view.webChromeClient = PortalChrome(view)
        view.setDownloadListener { url, userAgent, disposition, mime, _ ->
            startDownload(url, userAgent, disposition, mime)
        }
    }

    private inner class PortalClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (UrlPolicy.isNavigable(url)) return false
            openOutside(url)
            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            localAssets.intercept(request)

        override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
            if (!LocalAssetPolicy.isOfflinePage(url)) pageFailed = false
            if (view === web) {
                activeCalls?.onNavigation()
                backgroundCalls?.onNavigationStarted()
                stopIncoming()
            }
        }

        override fun onPageCommitVisible(view: WebView, url: String) = requestPaint(view, url)

        override fun onPageFinished(view: WebView, url: String) {
            requestPaint(view, url)
            if (UrlPolicy.isTrusted(url) && !pageFailed) {
                preferences().edit().putString(LANGUAGE, UrlPolicy.languageFromTrustedUrl(url)).apply()
            }
            if (view === web && resumed) {
                activeCalls?.onVisiblePage()
                watchIncoming()
            }
            if (view === web) {
                backgroundCalls?.onPageReady()
                readMember(view, url)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame || view !== web) return
            pageFailed = true
            val offline = localAssets.offlineUrl() ?: return
            // The offline page replaces the failed one, so the intro no longer waits for it.
            view.loadUrl(offline)
            intro?.markReady()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            if (view === web) {
                // Read before showRecovery, which destroys the WebView the page captured in.
                activeCalls?.onUnavailable()
                showRecovery(null, "webview-renderer")
            }
            return true
        }
    }

    /** Answers the page's capture requests: only the portal's, and only with the app's own grants. */
    private inner class PortalChrome(private val view: WebView) : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            val calls = activeCalls
            val resources = request.resources.orEmpty().toSet()
            val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources
            val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources
            val portal = view === web && calls != null && UrlPolicy.isTrusted(request.origin?.toString().orEmpty())
            // A partial grant counts as a refusal in the WebView, so video without an existing
            // camera grant refuses the whole request; the camera is never asked for here.
            if (
                calls == null ||
                !portal ||
                resources.isEmpty() ||
                resources.any { it != PermissionRequest.RESOURCE_AUDIO_CAPTURE && it != PermissionRequest.RESOURCE_VIDEO_CAPTURE } ||
                (video && !callPermissions.allowed(Manifest.permission.CAMERA))
            ) {
                deny(request)
                if (portal && audio) calls.mediaRejected()
                return
            }
            if (!audio) {
                try {
                    request.grant(request.resources)
                } catch (_: RuntimeException) {
                }
                return
            }
            pendingMedia?.let(::deny)
            pendingMedia = request
            calls.beforeMicrophoneGrant({ pendingMedia === request }) {
                if (pendingMedia !== request) return@beforeMicrophoneGrant
                if (callPermissions.allowed(Manifest.permission.RECORD_AUDIO)) {
                    answerMedia(request)
                } else {
                    // The request stays pending until onRequestPermissionsResult.
                    callPermissions.recordRequested(listOf(Manifest.permission.RECORD_AUDIO))
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MEDIA_PERMISSION)
                }
            }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            if (pendingMedia === request) pendingMedia = null
            if (view === web) activeCalls?.mediaRejected()
        }
    }

    /** Grants the pending audio request when RECORD_AUDIO is held, else refuses it. */
    private fun answerMedia(request: PermissionRequest) {
        if (pendingMedia === request) pendingMedia = null
        val calls = activeCalls
        try {
            if (callPermissions.allowed(Manifest.permission.RECORD_AUDIO)) {
                request.grant(request.resources)
                calls?.mediaGranted(true)
            } else {
                request.deny()
                calls?.mediaRejected()
            }
        } catch (_: RuntimeException) {
            // A request of a discarded page can no longer be answered.
            calls?.mediaRejected()
        }
    }

    private fun deny(request: PermissionRequest) {
        try {
            request.deny()
        } catch (_: RuntimeException) {
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (callPermissions.onRequestPermissionsResult(requestCode)) return
        if (backgroundCalls?.onRequestPermissionsResult(requestCode) == true) return
        if (requestCode == MEDIA_PERMISSION) pendingMedia?.let(::answerMedia)
    }

    private fun watchIncoming() {
        // Removing first keeps a single read chain.
        main.removeCallbacks(incomingWatch)
        main.post(incomingWatch)
    }

    private fun stopIncoming() {
        incomingEpoch++
        main.removeCallbacks(incomingWatch)
        ringtone.stop()
    }

    /** Hands the page's incoming call ({id, expiresAt} in wall-clock milliseconds, or null) to the ringtone. */
    private fun readIncoming() {
        val view = web
        val url = view.url
        if (!UrlPolicy.isTrusted(url.orEmpty())) {
            ringtone.update(null)
            return
        }
        val epoch = incomingEpoch
        try {
            view.evaluateJavascript(
                "(function(){try{" +
                    "if(location.origin!=='${UrlPolicy.ORIGIN}'||" +
                    "!document.body.classList.contains('wf-member'))return null;" +
                    "var s=window.WariFamilyCalls&&typeof window.WariFamilyCalls." +
                    "nativeIncomingCallState==='function'&&window.WariFamilyCalls.nativeIncomingCallState();" +
                    "return s?{id:s.id,expiresAt:s.expiresAt}:null;" +
                    "}catch(e){return null;}})()"
            ) { raw ->
                // A reply for another page, or one sent before the ringtone stopped, is dropped.
                if (epoch != incomingEpoch || view !== web || !resumed || view.url != url) return@evaluateJavascript
                ringtone.update(try { JSONObject(raw) } catch (_: Exception) { null })
            }
        } catch (_: RuntimeException) {
            ringtone.update(null)
        }
    }

    /**
     * Tells the calls controller whether the trusted page can take the setup guide; the recovery
     * screen and the permission dialog block it.
     */
    private fun reportUsable() {
        val usable = ::web.isInitialized && !recoveryVisible && !pageFailed && UrlPolicy.isTrusted(web.url.orEmpty())
        backgroundCalls?.onUsablePage(usable, hasWindowFocus(), recoveryVisible || callPermissions.busy)
    }

    /**
     * Asks the finished page whether a member is signed in. Script replies come in order, so the
     * calls controller has read the page by then: the page is reported usable, and a member gets
     * the call permissions offered once. A fresh member gets the setup guide first, and an offered
     * choice means the guide is showing, so neither is interrupted.
     */
    private fun readMember(view: WebView, url: String) {
        if (!UrlPolicy.isTrusted(url) || pageFailed) return reportUsable()
        try {
            view.evaluateJavascript(
                "Boolean(location.origin==='${UrlPolicy.ORIGIN}'&&document.body&&" +
                    "document.body.classList.contains('wf-member'))"
            ) { member ->
                if (view !== web || view.url != url || !alive()) return@evaluateJavascript
                reportUsable()
                val choice = CallSetupStore(this).snapshot().choice
                if (member == "true" && resumed && !recoveryVisible && choice != CallSetupPolicy.Choice.FRESH &&
                    choice != CallSetupPolicy.Choice.OFFERED) callPermissions.offerSetup(dark)
            }
        } catch (_: RuntimeException) {
            reportUsable()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        reportUsable()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        backgroundCalls?.applyTheme(dark)
        backgroundCalls?.onConfigurationChanged()
    }

    /** Asks for a callback once the page has painted, so the intro leaves with a drawn page. */
    private fun requestPaint(view: WebView, url: String) {
        if (view !== web || intro == null) return
        introPaintPending = true
        view.postVisualStateCallback(++paintRequest, StartupPaintCallback(chromeEpoch, this, url))
    }

    private fun openOutside(url: String) {
        if (!UrlPolicy.canOpenExternally(url)) {
            toast(R.string.unsafe_link)
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            toast(R.string.no_handler)
        }
    }

    private fun showRecovery(error: Throwable?, stage: String) {
        recoveryVisible = true
        // The member page is gone, so calls must no longer wait for it to show them.
        backgroundCalls?.onNavigationStarted()
        reportUsable()
        stopIncoming()
        intro = null
        frame.removeAllViews()
        if (::web.isInitialized) {
            try {
                web.destroy()
            } catch (_: Exception) {
            }
        }
        val recovery = AppRecovery(this, error, stage, onRetry = { openPortal() }, onBrowser = {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UrlPolicy.HOME)))
            } catch (_: ActivityNotFoundException) {
                toast(R.string.no_handler)
            }
        })
        frame.addView(recovery.root)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share_link)
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh)
        menu.add(Menu.NONE, MENU_UPDATE, Menu.NONE, R.string.app_update_title)
        menu.add(Menu.NONE, MENU_CALLS, Menu.NONE, R.string.calls_settings_title)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SHARE -> sharePage()
            MENU_REFRESH -> if (recoveryVisible) openPortal() else web.reload()
            MENU_UPDATE -> updates.check()
            MENU_CALLS -> backgroundCalls?.showSettings()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun sharePage() {
        val page = if (::web.isInitialized && !recoveryVisible) web.url?.let(UrlPolicy::shareablePage) else null
        if (page == null) {
            toast(R.string.private_action_link)
            return
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page)
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }

    private fun startDownload(url: String, userAgent: String?, disposition: String?, mime: String?) {
        if (!UrlPolicy.isTrusted(url)) {
            toast(R.string.unsafe_link)
            return
        }
        download?.cancel()
        val cancellation = DownloadCancellation().also { download = it }
        val cookie = try { CookieManager.getInstance().getCookie(UrlPolicy.ORIGIN) } catch (_: Exception) { null }
        val fallbackName = getString(R.string.generated_download)
        downloads.execute {
            val saved = try {
                save(fetch(url, userAgent, cookie, disposition, mime, fallbackName, cancellation))
                true
            } catch (_: Exception) {
                false
            }
            runOnUiThread {
                if (download === cancellation) download = null
                if (alive() && !cancellation.cancelled.get()) toast(if (saved) R.string.saved else R.string.download_failed)
            }
        }
    }

    /** Fetches a trusted url, following only redirects that stay on the portal. */
    private fun fetch(
        start: String,
        userAgent: String?,
        cookie: String?,
        disposition: String?,
        mime: String?,
        fallbackName: String,
        cancellation: DownloadCancellation,
    ): DownloadedFile {
        var url = start
        repeat(MAX_REDIRECTS + 1) {
            cancellation.check()
            val connection = URL(url).openConnection() as? HttpsURLConnection ?: throw DownloadProblem("scheme")
            cancellation.connection = connection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                cookie?.let { connection.setRequestProperty("Cookie", it) }
                val status = connection.responseCode
                cancellation.check()
                if (status in 300..399) {
                    url = connection.getHeaderField("Location")?.let { UrlPolicy.trustedRedirect(url, it) }
                        ?: throw DownloadProblem("redirect")
                    return@repeat
                }
                if (status != 200) throw DownloadProblem("http_$status")
                val name = filename(connection.getHeaderField("Content-Disposition") ?: disposition, url)
                    ?: fallbackName
                val type = connection.contentType?.substringBefore(';')?.trim()?.ifBlank { null }
                    ?: mime?.ifBlank { null } ?: "application/octet-stream"
                val file = File.createTempFile("download", ".part", cacheDir)
                try {
                    connection.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                cancellation.check()
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                } catch (error: Exception) {
                    file.delete()
                    throw error
                }
                return DownloadedFile(file, UrlPolicy.safeFilename(name), type)
            } finally {
                cancellation.connection = null
                connection.disconnect()
            }
        }
        throw DownloadProblem("redirects")
    }

    /** The name from Content-Disposition (RFC 5987 form first), else the url's last segment. */
    private fun filename(disposition: String?, url: String): String? {
        val parts = disposition.orEmpty().split(';').map { it.trim() }
        val extended = parts.firstOrNull { it.startsWith("filename*=", true) }?.substringAfter('=')
            ?.substringAfter("''")?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
        val plain = parts.firstOrNull { it.startsWith("filename=", true) }?.substringAfter('=')?.trim('"')
        val segment = runCatching { Uri.parse(url).lastPathSegment }.getOrNull()
        return listOf(extended, plain, segment).firstOrNull { !it.isNullOrBlank() }
    }

    /** Saves to the device's Downloads; before Android 10 the app's own Downloads folder. */
    private fun save(value: DownloadedFile) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw DownloadProblem("storage")
                val target = File(folder, value.filename).takeUnless { it.exists() }
                    ?: File(folder, "${System.currentTimeMillis()}-${value.filename}")
                value.file.copyTo(target)
                return
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, value.filename)
                put(MediaStore.MediaColumns.MIME_TYPE, value.mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw DownloadProblem("storage")
            try {
                val output = contentResolver.openOutputStream(uri) ?: throw DownloadProblem("storage")
                output.use { stream -> value.file.inputStream().use { it.copyTo(stream) } }
                contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (error: Exception) {
                contentResolver.delete(uri, null, null)
                throw error
            }
        } finally {
            value.file.delete()
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (::web.isInitialized && !recoveryVisible) web.onResume()
        activeCalls?.onResume()
        // A page that already had audio takes its lease again, e.g. after the permission prompt.
        activeCalls?.onVisiblePage()
        watchIncoming()
        updates.onResume()
        backgroundCalls?.onResume()
        // A paint that came while paused left the intro up; once the page has shown, ask again.
        if (intro != null && !introPaintPending && paintRequest > 0 && ::web.isInitialized && !recoveryVisible) {
            web.url?.let { requestPaint(web, it) }
        }
    }

    override fun onPause() {
        resumed = false
        stopIncoming()
        val keepRunning = activeCalls?.onPause() == true
        // An active call keeps its WebView running so the page goes on capturing.
        if (::web.isInitialized && !recoveryVisible && !keepRunning) web.onPause()
        backgroundCalls?.onPause(keepRunning)
        super.onPause()
    }

    override fun onDestroy() {
        destroyed = true
        activeCalls?.destroy()
        backgroundCalls?.destroy()
        stopIncoming()
        callPermissions.destroy()
        download?.cancel()
        downloads.shutdownNow()
        updates.destroy()
        if (::web.isInitialized) {
            frame.removeView(web)
            try {
                web.destroy()
            } catch (_: Exception) {
            }
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (::web.isInitialized && !recoveryVisible && web.canGoBack()) web.goBack()
        else @Suppress("DEPRECATION") super.onBackPressed()
    }

    private fun preferences() = getSharedPreferences("main", Context.MODE_PRIVATE)

    private fun toast(resource: Int) = Toast.makeText(this, resource, Toast.LENGTH_SHORT).show()

    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    /** The startup overlay shown over the WebView until the first page has painted. */
    inner class Intro {
        val root = LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(28), dp(32), dp(28), dp(32))
            setBackgroundColor(Color.parseColor(if (dark) "#101E21" else "#F5F7F5"))
            isClickable = true
            addView(label(R.string.app_name, 27f, true, if (dark) "#A3CFBF" else "#1C5360"))
            addView(label(R.string.app_intro_tagline, 16f, false, if (dark) "#ECF4F1" else "#24444B"))
            addView(label(R.string.app_intro_loading, 14f, false, if (dark) "#AFBFBA" else "#647B75"))
        }

        private fun label(resource: Int, size: Float, strong: Boolean, color: String) = TextView(this@MainActivity).apply {
            setText(resource)
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor(color))
            if (strong) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(6), 0, dp(6))
        }

        fun markReady() {
            (root.parent as? ViewGroup)?.removeView(root)
            if (intro === this) intro = null
        }
    }
}
