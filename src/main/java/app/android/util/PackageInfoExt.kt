/*
 * Reads this app's own package info to give its version code and name. A failed lookup becomes
 * null, and each getter then falls back to a fixed default.
 */
package app.android.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

private fun Context.getOwnPackageInfo(): PackageInfo? {
    return try {
        // The PackageInfoFlags overload applies from API 33, and older releases use the int-flags
        // form.
        if (Build.VERSION.SDK_INT >= 33) {
            packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            packageManager.getPackageInfo(packageName, 0)
        }
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}

fun Context.getVersionCode(): Long {
    return when {
        // longVersionCode exists from API 28 (P), while older releases widen the int versionCode.
        // Both paths return 1 when the info is unavailable.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
            getOwnPackageInfo()?.longVersionCode ?: 1L

        else -> getOwnPackageInfo()?.versionCode?.toLong() ?: 1L
    }
}

fun Context.getVersionName(): String {
    return getOwnPackageInfo()?.versionName ?: "0.1.0"
}
