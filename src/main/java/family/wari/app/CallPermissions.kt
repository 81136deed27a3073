/*
 * Guides the user through microphone, camera and, on Android 13 and later, notification
 * permissions for calls. offerSetup shows a one-time themed dialog, and its Continue button issues
 * one requestPermissions call under code 25. The activity must forward the result to
 * onRequestPermissionsResult, which clears the busy state and calls changed. review handles one
 * capture permission by asking again or opening app settings, using per-permission flags that
 * shared preferences keep.
 */
package family.wari.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.widget.Toast

class CallPermissions(
    private val activity: Activity,
    private val changed: () -> Unit,
) {
    private var dialog: AlertDialog? = null
    /**
     * Once destroy sets this flag, new dialogs and requests are blocked, and result callbacks are
     * swallowed.
     */
    private var destroyed = false
    private val preferences =
        activity.getSharedPreferences("call_permissions", Context.MODE_PRIVATE)

    fun allowed(permission: String): Boolean =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun offerSetup(dark: Boolean) {
        if (destroyed || activity.isFinishing || busy) return
        // The flag is stored whether everything is already granted or the dialog is about to show,
        // so the dialog appears at most once, even after Not now.
        if (preferences.getBoolean("setup_offered", false)) return
        if (setupPermissions().all(::allowed)) {
            preferences.edit().putBoolean("setup_offered", true).apply()
            return
        }
        preferences.edit().putBoolean("setup_offered", true).apply()
        val themedContext = ContextThemeWrapper(
            activity,
            if (dark) {
                android.R.style.Theme_Material_Dialog_Alert
            } else {
                android.R.style.Theme_Material_Light_Dialog_Alert
            },
        )
        dialog = AlertDialog.Builder(themedContext)
            .setTitle(R.string.call_setup_title)
            .setMessage(R.string.call_setup_message)
            .setPositiveButton(R.string.continue_action) { _, _ ->
                request(setupPermissions().filterNot(::allowed))
            }
            .setNegativeButton(R.string.calls_not_now, null)
            .setOnDismissListener { dialog = null }
            .show()
    }

    fun review(permission: String) {
        if (destroyed || busy || permission !in CAPTURE) return
        // && binds tighter than ||. Settings opens if the permission is already granted, or if it
        // was requested before and the system no longer offers a rationale, where a new request
        // would show nothing.
        if (allowed(permission) || preferences.getBoolean(permission, false) &&
            !activity.shouldShowRequestPermissionRationale(permission)
        ) {
            openSettings()
        } else {
            request(listOf(permission))
        }
    }

    fun recordRequested(permissions: Collection<String>) {
        val edit = preferences.edit()
        permissions.filter { it in CAPTURE }.forEach { edit.putBoolean(it, true) }
        edit.apply()
    }

    /**
     * Other request codes return false so the caller can route them elsewhere. This code clears
     * requesting even after destroy, then notifies changed and toasts whether anything is still
     * missing.
     */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        if (requestCode != SETUP_PERMISSION) return false
        requesting = false
        if (destroyed) return true
        changed()
        Toast.makeText(
            activity,
            if (setupPermissions().any { !allowed(it) }) {
                R.string.call_setup_optional
            } else {
                R.string.call_setup_ready
            },
            Toast.LENGTH_LONG,
        ).show()
        return true
    }

    fun dismissSetup() {
        dialog?.dismiss()
        dialog = null
    }

    fun destroy() {
        destroyed = true
        dismissSetup()
    }

    /**
     * While a request is outstanding or the dialog is showing, offerSetup and review do nothing,
     * so only one prompt appears at a time.
     */
    val busy: Boolean get() = requesting || dialog?.isShowing == true

    private var requesting = false

    private fun request(permissions: List<String>) {
        // Records the request before asking, which is how review later tells a never-asked
        // permission from one the system now refuses silently.
        if (destroyed || requesting || permissions.isEmpty()) return
        recordRequested(permissions)
        requesting = true
        activity.requestPermissions(permissions.toTypedArray(), SETUP_PERMISSION)
    }

    private fun openSettings() {
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
        } catch (_: RuntimeException) {
            Toast.makeText(activity, R.string.no_handler, Toast.LENGTH_LONG).show()
        }
    }

    private fun setupPermissions(): List<String> = CAPTURE + buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    companion object {
        private val CAPTURE = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        private const val SETUP_PERMISSION = 25
    }
}
