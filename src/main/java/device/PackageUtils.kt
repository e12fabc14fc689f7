/*
 * Package-manager helpers: tells whether an app with a given package name is installed.
 */
package device

import android.content.Context
import android.content.pm.PackageManager

object PackageUtils {

    /**
     * True when the package manager knows the package; on API 30 and up only packages named in the
     * manifest's queries are visible.
     */
    fun isPackageInstalled(packageName: String, context: Context): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
