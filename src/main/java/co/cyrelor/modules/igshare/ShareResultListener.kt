/*
 * Resolves a share promise once the activity result for the Stories share arrives.
 */
package co.cyrelor.modules.igshare

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise

class ShareResultListener(private val promise: Promise) : ActivityEventListener {
    override fun onActivityResult(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Request code that IgShareModule uses to start the Stories share
        if (requestCode == IgShareModule.IG_SHARE_REQUEST_CODE) {
            // Resolves regardless of resultCode or data, so a cancelled share also reports
            // success.
            promise.resolve("Shared to Instagram Stories.")
        }
    }

    override fun onNewIntent(intent: Intent?) {

    }
}
