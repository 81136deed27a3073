/*
 * Fetches a JSON release description, downloads the matching APK into a cache subdirectory,
 * verifies it against the installed app, and hands it to the system package installer, keeping at
 * most one tracked dialog at a time. Both check and download call cancelWork, read the request
 * gate's generation as a token, and queue their work on one background thread. Each read loop,
 * network call and posted UI action re-tests that token through active(), so work whose token no
 * longer matches is abandoned or dropped. A fully verified file is held in ready; check reuses it
 * and install consumes it. The host activity must forward onResume and destroy.
 */
package family.wari.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * dark is read each time a dialog is built, so a theme change takes effect on the next dialog
 * rather than on the one already showing.
 */
internal class AppUpdatesController(
    private val activity: Activity,
    private val dark: () -> Boolean,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread runs the stale-file cleanup, checks and downloads strictly in submission order.
     * shutdownNow in destroy interrupts the running task, and active() sees that through
     * isInterrupted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Volatile because active() reads it from the executor thread while destroy writes it on the
     * main thread.
     */
    @Volatile private var destroyed = false
    /**
     * Only the most recently tracked dialog; dismiss clears it, and each new dialog overwrites it.
     */
    private var dialog: AlertDialog? = null
    private var awaitingPermission = false
    /**
     * Set only on the main thread after every download check passes; cleared when the file is
     * gone, fails isOwnedFile, or the installer has been started.
     */
    private var ready: Ready? = null

    private data class Ready(val release: AppUpdatePolicy.Release, val file: File)
    /**
     * Carries no detail because every failure path ends in the same broad catch and the same
     * generic message.
     */
    private class UpdateFailure : IOException()

    /**
     * No cookies, cache, redirects or retries, so each response comes straight from the requested
     * URL. check derives a copy with a 15 second call timeout, while download keeps the 120 second
     * limit.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * The gate's cancel callback cancels the OkHttp call itself, which makes a blocked execute or
     * read throw on the worker thread.
     */
    private val requests = AppUpdateRequestGate<Call> { it.cancel() }

    private fun alive() = !destroyed && !activity.isFinishing && !activity.isDestroyed
    /**
     * The token must equal the current generation, so any work started before a later cancelWork
     * or a new check or download is treated as dead.
     */
    private fun active(token: Int) = alive() && token == requests.generation && !Thread.currentThread().isInterrupted

    /**
     * The token is tested when the posted block runs, not when it is posted, so a result posted
     * just before a cancel is still dropped.
     */
    private fun ui(token: Int, action: () -> Unit) {
        handler.post {
            if (active(token)) action()
        }
    }

    init {
        executor.execute {
            try {
                // Files last modified more than 24 hours before now are removed. For example, a
                // file written 25 hours ago goes, and one written 23 hours ago stays.
                val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
                // Only names accepted by isOwnedFile are touched; if ownedDirectory throws, the
                // catch below swallows it.
                ownedDirectory().takeIf { it.isDirectory }?.listFiles()
                    ?.filter(::isOwnedFile)
                    ?.filter { it.lastModified() < cutoff }
                    ?.forEach { it.delete() }
            } catch (_: Exception) {
                // Stale update cleanup is best effort; failures are ignored.
            }
        }
    }

    private fun builder() =
        AlertDialog.Builder(
            ContextThemeWrapper(
                activity,
                if (dark()) android.R.style.Theme_Material_Dialog_Alert
                else android.R.style.Theme_Material_Light_Dialog_Alert,
            ),
        )

    /**
     * If a verified download is already held, this shows it without any network use. Otherwise it
     * cancels any earlier work and starts a metadata fetch.
     */
    fun check() {
        if (!alive()) return
        ready?.let {
            showReady(it)
            return
        }
        // The token is read after cancelWork, so this run is bound to the generation current once
        // earlier work has been cancelled.
        cancelWork()
        val token = requests.generation
        val checking = builder()
            .setTitle(R.string.app_update_title)
            .setMessage(R.string.app_update_checking)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelWork() }
            .create()
        checking.setCanceledOnTouchOutside(false)
        // Back or cancel ends the request as well as the dialog, so no result dialog appears
        // afterwards.
        checking.setOnCancelListener { cancelWork() }
        checking.show()
        dialog = checking

        executor.execute {
            if (!active(token)) return@execute
            var call: Call? = null
            try {
                // Read before the request so that a package manager failure aborts early through
                // the same failure path.
                val installedSigners = installedSigners()
                val requestClient = client.newBuilder()
                    .callTimeout(15, TimeUnit.SECONDS)
                    .build()
                val newCall = registeredCall(
                    token,
                    requestClient.newCall(request(AppUpdatePolicy.METADATA_URL)),
                )
                call = newCall
                // A response is rejected before reading its body on a wrong status or content
                // type, or on a declared length above the cap. An unknown length (-1) passes here
                // and is bounded by the read loop instead.
                val remote = newCall.execute().use { response ->
                    if (
                        !active(token) ||
                        response.code != 200 ||
                        !AppUpdatePolicy.validMetadataMime(response.header("Content-Type")) ||
                        response.body!!.contentLength() > AppUpdatePolicy.MAX_METADATA_BYTES
                    ) throw UpdateFailure()
                    val text = response.body!!.byteStream().use { stream ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(4096)
                        while (true) {
                            if (!active(token)) throw UpdateFailure()
                            val count = stream.read(buffer)
                            if (count < 0) break
                            // The cap is checked before writing, so the body can reach exactly
                            // MAX_METADATA_BYTES but never exceed it.
                            if (out.size() + count > AppUpdatePolicy.MAX_METADATA_BYTES) throw UpdateFailure()
                            out.write(buffer, 0, count)
                        }
                        out.toString("UTF-8")
                    }
                    // Malformed JSON throws JSONException, and a missing or wrongly typed field
                    // throws UpdateFailure. Both reach the failure dialog, as does a release
                    // rejected by AppUpdatePolicy.valid.
                    parseRelease(text).also {
                        if (!AppUpdatePolicy.valid(it, installedSigners)) throw UpdateFailure()
                    }
                }
                requests.complete(token, newCall)
                // The remote release is compared with the installed version name and code and the
                // running SDK level.
                val availability = AppUpdatePolicy.availability(
                    remote,
                    BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE.toLong(),
                    Build.VERSION.SDK_INT,
                )
                // Dismisses the checking dialog, then shows one outcome based on the remote
                // release, the installed version and the SDK level.
                ui(token) {
                    dismiss()
                    when (availability) {
                        AppUpdatePolicy.Availability.AVAILABLE -> dialog = builder()
                            .setTitle(R.string.app_update_available)
                            .setMessage(
                                activity.getString(
                                    R.string.app_update_available_body,
                                    remote.version,
                                    BuildConfig.VERSION_NAME,
                                ),
                            )
                            .setPositiveButton(R.string.app_update_download) { _, _ -> download(remote) }
                            .setNegativeButton(R.string.app_update_later, null)
                            .show()
                        AppUpdatePolicy.Availability.CURRENT -> message(
                            R.string.app_update_current,
                            activity.getString(R.string.app_update_current_body, BuildConfig.VERSION_NAME),
                        )
                        AppUpdatePolicy.Availability.UNSUPPORTED -> message(
                            R.string.app_update_available,
                            activity.getString(R.string.app_update_unsupported, remote.minAndroid),
                        )
                    }
                }
            } catch (_: Exception) {
                ui(token) {
                    dismiss()
                    message(R.string.app_update_title, activity.getString(R.string.app_update_check_failed))
                }
            } finally {
                // Runs on every exit path, including early throws, so a registered call is handed
                // back to the gate.
                call?.let { requests.complete(token, it) }
            }
        }
    }

    /**
     * Builds a progress dialog by hand, then streams the APK to a new file while hashing it. The
     * file is verified as an archive before it becomes ready.
     */
    private fun download(release: AppUpdatePolicy.Release) {
        if (!alive()) return
        cancelWork()
        val token = requests.generation
        val context = ContextThemeWrapper(
            activity,
            if (dark()) android.R.style.Theme_Material_Dialog_Alert
            else android.R.style.Theme_Material_Light_Dialog_Alert,
        )
        // 20dp converted to pixels; at density 2.75 this gives 55 pixels, used for both padding
        // and the bar's top margin.
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding, padding, padding) }
        val status = TextView(context).apply {
            text = activity.getString(R.string.app_update_downloading, 0)
            // A polite live region lets accessibility services announce the percentage updates.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = false
        }
        layout.addView(status)
        layout.addView(
            progress,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = padding
            },
        )
        val downloading = builder()
            .setTitle(activity.getString(R.string.app_update_download_title, release.version))
            .setView(layout)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelWork() }
            .create()
        downloading.setCanceledOnTouchOutside(false)
        downloading.setOnCancelListener { cancelWork() }
        downloading.show()
        dialog = downloading

        executor.execute {
            if (!active(token)) return@execute
            var output: File? = null
            var call: Call? = null
            var installerOpened = false
            try {
                val directory = ownedDirectory()
                if (!directory.isDirectory && !directory.mkdirs()) throw UpdateFailure()
                // A listFiles result of null is treated as an empty directory.
                val owned = directory.listFiles()
                    ?.filter(::isOwnedFile)
                    .orEmpty()
                // Rejects the download if the directory's canonical check fails now, or if free
                // space is below the release size plus 32 MiB. It is also rejected if 8 or more
                // owned files exist, or if existing owned files plus this release would pass 512
                // MiB. A 30 MiB release needs 62 MiB free.
                if (
                    ownedDirectory() != directory ||
                    directory.usableSpace < release.bytes + 32L * 1024 * 1024 ||
                    owned.size >= 8 ||
                    owned.sumOf { it.length() } + release.bytes > 512L * 1024 * 1024
                ) throw UpdateFailure()
                // The prefix matches what isOwnedFile accepts, and the random UUID keeps
                // concurrent or leftover files apart.
                val destination = File(directory, "wari-update-${UUID.randomUUID()}.apk")
                output = destination
                // createNewFile returns false if the name already exists, so an existing file is
                // never reused or overwritten.
                if (!destination.createNewFile()) throw UpdateFailure()
                // The release path from the metadata is appended to a fixed origin, so the
                // download host is never taken from the metadata.
                val newCall = registeredCall(token, client.newCall(request("https://updates.example:8443" + release.url)))
                call = newCall
                val digest = MessageDigest.getInstance("SHA-256")
                newCall.execute().use { response ->
                    if (response.code != 200 || response.body!!.contentLength() >= 0 && response.body!!.contentLength() != release.bytes) throw UpdateFailure()
                    response.body!!.byteStream().use { input ->
                        destination.outputStream().use { stream ->
                            val buffer = ByteArray(64 * 1024)
                            var written = 0L
                            var lastPublished = 0L
                            while (true) {
                                if (!active(token)) throw UpdateFailure()
                                val count = input.read(buffer)
                                if (count < 0) break
                                written += count
                                // Stops as soon as the stream runs past the announced size or the
                                // APK cap, before the extra bytes are written.
                                if (written > release.bytes || written > AppUpdatePolicy.MAX_APK_BYTES) throw UpdateFailure()
                                stream.write(buffer, 0, count)
                                digest.update(buffer, 0, count)
                                val now = SystemClock.elapsedRealtime()
                                // Progress is published at most every 200 ms, but the final chunk
                                // always publishes. Because elapsedRealtime is large and
                                // lastPublished starts at 0, the first chunk publishes too.
                                if (now - lastPublished < 200 && written != release.bytes) continue
                                lastPublished = now
                                // Integer percent of announced bytes. For example, 12,345,678 of
                                // 24,691,356 gives 50.
                                val percent = (written * 100 / release.bytes).toInt()
                                ui(token) {
                                    progress.progress = percent
                                    status.text = activity.getString(R.string.app_update_downloading, percent)
                                }
                            }
                            // A stream that ends early is rejected even if every chunk so far was
                            // valid.
                            if (written != release.bytes) throw UpdateFailure()
                        }
                    }
                }
                // The hash covers exactly the bytes written to the file, computed in the same
                // loop.
                if (!active(token) || !AppUpdatePolicy.digestMatches(release.sha256, digest.digest().hex())) {
                    throw UpdateFailure()
                }
                // getPackageArchiveInfo returns null for a file it cannot parse, which counts as a
                // failure.
                val archive = archiveInfo(destination) ?: throw UpdateFailure()
                val applicationInfo = archive.applicationInfo ?: throw UpdateFailure()
                if (
                    !AppUpdatePolicy.archiveMatches(
                        release,
                        BuildConfig.APPLICATION_ID,
                        archive.packageName,
                        archive.versionName,
                        archive.code(),
                        applicationInfo.minSdkVersion,
                        Build.VERSION.SDK_INT,
                        archive.signers(),
                        installedSigners(),
                    )
                ) throw UpdateFailure()
                val readyUpdate = Ready(release, destination)
                // Set before posting so that finally keeps the file. It is still deleted if the
                // token went stale meanwhile.
                installerOpened = true
                ui(token) {
                    dismiss()
                    ready = readyUpdate
                    showReady(readyUpdate)
                }
            } catch (_: Exception) {
                ui(token) {
                    dismiss()
                    message(R.string.app_update_title, activity.getString(R.string.app_update_download_failed))
                }
            } finally {
                call?.let { requests.complete(token, it) }
                // Any failed, cancelled or superseded download removes its partial or rejected
                // file.
                if (!installerOpened || !active(token)) output?.delete()
            }
        }
    }

    private fun showReady(value: Ready) {
        if (!alive()) return
        // The cached file can vanish, for example when the system clears the cache. The stale
        // entry is then dropped and a fresh check runs.
        if (!value.file.isFile) {
            ready = null
            check()
            return
        }
        dismiss()
        dialog = builder()
            .setTitle(R.string.app_update_ready)
            .setMessage(activity.getString(R.string.app_update_ready_body, value.release.version))
            .setPositiveButton(R.string.app_update_install) { _, _ -> install(value) }
            .setNegativeButton(R.string.app_update_later, null)
            .show()
    }

    private fun install(value: Ready) {
        // The identity check makes a button from an older ready dialog do nothing once ready has
        // changed or been consumed.
        if (!alive() || ready !== value) return
        // Re-checked because the file could be replaced or removed between verification and the
        // tap.
        if (!isOwnedFile(value.file)) {
            ready = null
            message(R.string.app_update_title, activity.getString(R.string.app_update_download_failed))
            return
        }
        if (!hasInstallPermission()) {
            dialog = builder()
                .setTitle(R.string.app_update_allow_title)
                .setMessage(R.string.app_update_allow_body)
                .setPositiveButton(R.string.app_update_open_settings) { _, _ ->
                    try {
                        // Set before leaving for settings, so onResume resumes the install when
                        // the user returns.
                        awaitingPermission = true
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${BuildConfig.APPLICATION_ID}"),
                            ),
                        )
                    } catch (_: RuntimeException) {
                        awaitingPermission = false
                        message(R.string.app_update_title, activity.getString(R.string.app_update_permission_unavailable))
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        try {
            // getUriForFile throws IllegalArgumentException when no configured path covers the
            // file, and the catch below turns that into the installer-unavailable message.
            val uri = FileProvider.getUriForFile(activity, "family.wari.app.files", value.file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting clipData as well as data makes the read grant reach the receiving installer.
            intent.clipData = ClipData.newRawUri("Wari Family update", uri)
            activity.startActivity(intent)
            // Cleared only after startActivity succeeds, so a failed launch leaves the update
            // available for another try.
            ready = null
            dismiss()
        } catch (_: RuntimeException) {
            message(R.string.app_update_title, activity.getString(R.string.app_update_installer_unavailable))
        }
    }

    /**
     * Acts only after a settings detour started by install. It installs if permission is now
     * granted, or shows the ready dialog again otherwise.
     */
    fun onResume() {
        if (!awaitingPermission || !alive()) return
        awaitingPermission = false
        ready?.let {
            if (hasInstallPermission()) install(it) else showReady(it)
        }
    }

    /**
     * The flag is set first so that any queued UI block or loop check sees a dead controller
     * before calls are cancelled and the thread is interrupted.
     */
    fun destroy() {
        destroyed = true
        cancelWork()
        executor.shutdownNow()
    }

    private fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    private fun cancelWork() {
        requests.cancel()
        dismiss()
    }

    /**
     * Does nothing once the activity is finishing or destroyed, so failure paths never touch a
     * dead window.
     */
    private fun message(title: Int, body: String) {
        if (!alive()) return
        dialog = builder().setTitle(title).setMessage(body).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * The Accept header is chosen by exact equality with the metadata URL. Identity encoding keeps
     * the bytes read equal to the bytes announced.
     */
    private fun request(url: String) = Request.Builder()
        .url(url)
        .header("User-Agent", "WariFamily-Android/${BuildConfig.VERSION_NAME}")
        .header("Accept", if (url == AppUpdatePolicy.METADATA_URL) "application/json" else "application/vnd.android.package-archive")
        .header("Cache-Control", "no-cache, no-store")
        .header("Accept-Encoding", "identity")
        .build()

    private fun parseRelease(raw: String): AppUpdatePolicy.Release {
        val value = JSONObject(raw)
        return AppUpdatePolicy.Release(
            version = value.string("version"),
            versionCode = value.long("versionCode"),
            bytes = value.long("bytes"),
            sha256 = value.string("sha256"),
            certificateSha256 = value.string("certificateSha256"),
            url = value.string("url"),
            minAndroid = value.string("minAndroid"),
        )
    }

    /**
     * Only genuine JSON types count: a number given as a string, or a fractional number, throws
     * UpdateFailure.
     */
    private fun JSONObject.string(key: String) = opt(key) as? String ?: throw UpdateFailure()
    private fun JSONObject.long(key: String) = when (val value = opt(key)) {
        is Long -> value
        is Int -> value.toLong()
        else -> throw UpdateFailure()
    }

    private fun installedSigners(): Set<String> {
        // Newer platforms report signing certificates through SigningInfo; older ones use the
        // deprecated signatures array.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        @Suppress("DEPRECATION")
        return activity.packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, flags).signers()
    }

    private fun archiveInfo(file: File): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        return activity.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
    }

    /**
     * Each certificate becomes a lowercase SHA-256 hex string. With no signing data, the result is
     * an empty set.
     */
    private fun PackageInfo.signers() = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") signatures)
        ?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }
        ?.toSet()
        .orEmpty()

    private fun PackageInfo.code(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
    /**
     * Masking with 0xff keeps negative bytes from gaining a sign, so the byte -1 becomes "ff".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * Any runtime error while asking the package manager is treated as no permission.
     */
    private fun hasInstallPermission(): Boolean = try {
        activity.packageManager.canRequestPackageInstalls()
    } catch (_: RuntimeException) {
        false
    }

    /**
     * Checks the token before and after registering, so a cancel that lands between the two still
     * cancels this call and ends the task.
     */
    private fun registeredCall(token: Int, newCall: Call): Call {
        if (!active(token)) { newCall.cancel(); throw UpdateFailure() }
        if (!requests.register(token, newCall)) throw UpdateFailure()
        if (!active(token)) {
            requests.complete(token, newCall)
            newCall.cancel()
            throw UpdateFailure()
        }
        return newCall
    }

    // Update APKs live in a dedicated cache subdirectory; a path that does not
    // resolve to itself canonically is rejected.
    private fun ownedDirectory() =
        File(activity.cacheDir.canonicalFile, "app-updates").also {
            // Throws UpdateFailure, which every caller sits inside a try for, so a failed check
            // ends as a failed download or a rejected file.
            if (it.canonicalFile != it.absoluteFile) throw UpdateFailure()
        }

    /**
     * Requires the prefix and a canonical parent equal to the owned directory. The name must also
     * survive canonicalization unchanged, so a symbolic link resolving to another name or folder
     * is rejected, and any exception counts as not owned.
     */
    private fun isOwnedFile(file: File): Boolean = try {
        file.isFile &&
            file.name.startsWith("wari-update-") &&
            file.canonicalFile.parentFile == ownedDirectory() &&
            file.canonicalFile.name == file.name
    } catch (_: Exception) {
        false
    }
}
