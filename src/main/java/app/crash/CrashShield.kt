/*
 * Records objects passed to report and, when d0_2.p() holds, analyzes the throwable and sends a
 * CrashShield crash report. Until enable has been called, report does nothing at all. The recorded
 * objects are held in a weak-keyed set, so isReported can answer for them without keeping them
 * alive.
 */
package app.crash

import android.os.Handler
import android.os.Looper
import com.facebook.d0_2
import report.CrashAnalyzer
import report.CrashReport
import java.util.Collections
import java.util.WeakHashMap

object CrashShield {
    private val reportedObjects: MutableSet<Any> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    private var enabled = false

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun report(
        throwable: Throwable?,
        reportedObject: Any,
    ) {
        if (!enabled) return
        reportedObjects.add(reportedObject)
        if (d0_2.p()) {
            CrashAnalyzer.analyze(throwable)
            CrashReport.Builder.create(throwable, CrashReport.Type.CrashShield).send()
        }
        rethrowOnMainThread(throwable)
    }

    @JvmStatic
    fun isReported(reportedObject: Any): Boolean = reportedObjects.contains(reportedObject)

    @JvmStatic
    fun isSupported(): Boolean = false

    @JvmStatic
    fun rethrowOnMainThread(throwable: Throwable?) {
        // isSupported always returns false, so this method always returns here and never posts the
        // rethrow.
        if (!isSupported()) return
        Handler(Looper.getMainLooper()).post(
            object : Runnable {
                override fun run() {
                    throw RuntimeException(throwable)
                }
            },
        )
    }
}
