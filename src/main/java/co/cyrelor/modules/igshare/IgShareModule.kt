/*
 * Exposes Instagram checks and Stories sharing to JavaScript through promises.
 * hasInstagramInstalled and isSharingToInstagramFixed query the package manager and reject with
 * code -1001 when the package is absent. shareToInstagramStories turns a file URI into a content
 * URI, grants Instagram read access and launches its Stories share activity with a request code.
 * Resolution is left to a ShareResultListener registered before that launch, and only a missing
 * activity rejects the promise directly.
 */
package co.cyrelor.modules.igshare

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.core.net.toUri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import version.VersionMatcher

class IgShareModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName() = "IGShare"

    @ReactMethod
    fun hasInstagramInstalled(promise: Promise) {
        try {
            // Resolves with the package's enabled flag, so an installed but disabled app yields
            // false rather than a rejection.
            val isInstalled = context.packageManager.getApplicationInfo(IG_PACKAGE_NAME, 0).enabled
            promise.resolve(isInstalled)
        } catch (e: PackageManager.NameNotFoundException) {
            promise.reject("-1001", "Instagram app not found.")
        }
    }

    @ReactMethod
    fun isSharingToInstagramFixed(promise: Promise) {
        val packageManager: PackageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(IG_PACKAGE_NAME, 0)
            val version = packageInfo.versionName
            // The installed versionName is passed as is, and what counts as a match is decided by
            // VersionMatcher; this method only maps that answer to true or false.
            if (VersionMatcher(version).matches(IG_VERSION_SHARE_FIXED)) {
                promise.resolve(true)
            } else {
                promise.resolve(false)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            promise.reject("-1001", "Instagram app not found.")
        }
    }

    @ReactMethod
    fun shareToInstagramStories(encodedUri: String, promise: Promise) {
        // encodedUri must use the file scheme, since toFile accepts only file URIs; the result is
        // a content URI under the co.cyrelor.provider authority.
        val fileUri = FileProvider.getUriForFile(context, "co.cyrelor.provider", encodedUri.toUri().toFile())

        val intent = Intent(Intent.ACTION_SEND).also {
            it.component = ComponentName(
                IG_PACKAGE_NAME,
                "com.instagram.share.handleractivity.StoryShareHandlerActivity"
            )
            it.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            it.type = "image/png"
            it.putExtra(Intent.EXTRA_STREAM, fileUri)

            /*
             For providing permission to the Instagram App
             */

            context.grantUriPermission(
                IG_PACKAGE_NAME,
                fileUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        // Registered before the launch so the result can reach the listener, which resolves the
        // promise when the matching request code comes back.
        val listener = ShareResultListener(promise)
        context.addActivityEventListener(listener)
        try {
            context.startActivityForResult(intent, IG_SHARE_REQUEST_CODE, null)
        } catch (e: ActivityNotFoundException) {
            context.removeActivityEventListener(listener)
            promise.reject("-1001", "Instagram app not found.")
        }
    }

    companion object {

        internal const val IG_SHARE_REQUEST_CODE = 5301

        private const val IG_VERSION_SHARE_FIXED = "182.0.0.29.124"

        private const val IG_PACKAGE_NAME = "com.instagram.android"
    }
}
