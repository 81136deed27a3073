package family.wari.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Reads what the phone is, so the settings and the setup guide can tell Huawei and OPPO phones,
 * which stop background apps unless allowed, from the rest.
 */
object PhoneCapabilities {
    fun detect(context: Context): DeviceCapabilities = DeviceCapabilities(
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
        googleServices = installed(context, "com.google.android.gms"),
        huaweiServices = installed(context, "com.huawei.hwid"),
        brand = Build.BRAND.orEmpty(),
    )

    /**
     * A package the app may not see (or a package manager that throws) reads as not installed.
     */
    private fun installed(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    } catch (_: RuntimeException) {
        false
    }
}
