/*
 * Builds a bitmask of which of four social apps are installed. Each enum entry adds its own bit,
 * and bit value 1 is never used.
 */
package co.cyrelor.modules.cyrelor

import android.content.Context
import device.PackageUtils

enum class SocialApp(val packageName: String, val bitFlag: Long) {
    Instagram("com.instagram.android", 2L),
    Whatsapp("com.whatsapp", 4L),
    Facebook("com.facebook.katana", 8L),
    Twitter("com.twitter.android", 16L),
    ;

    companion object {
        /**
         * ORs together the flags of installed packages. If only the first and last entries are
         * installed, the result is 2 or 16 = 18, and with none installed it is 0.
         */
        fun getInstalledMask(context: Context) = values().fold(0L) { acc, cur ->
            val isInstalled = PackageUtils.isPackageInstalled(cur.packageName, context)
            acc or (if (isInstalled) cur.bitFlag else 0L)
        }
    }
}
