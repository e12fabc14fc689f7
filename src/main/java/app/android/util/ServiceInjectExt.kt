/*
 * Writes the given objects into a Service's mApplication or mBase field by reflection, then runs
 * an optional block on the service.
 */
package app.android.util

import android.app.Application
import android.app.Service

fun <T : Service> T.injectApplication(
    application: Application,
    injectionBlock: T.() -> Unit = {}
) {
  // The Boolean result of the write is ignored, so the block runs even when the field was not
  // found or could not be set.
  setFieldValue("mApplication", application)
  injectionBlock(this)
}

fun <T : Service> T.injectBaseContext(
    context: T,
    injectionBlock: T.() -> Unit = {}
) {
  setFieldValue("mBase", context)
  injectionBlock(this)
}
