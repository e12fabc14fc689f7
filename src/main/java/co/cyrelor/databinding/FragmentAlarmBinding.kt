/*
 * The view binding of res/layout/fragment_alarm.xml, written as the Android Gradle plugin
 * generates it: bind looks up each view by its id and fails when one is missing.
 */
package co.cyrelor.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.viewbinding.ViewBinding
import co.cyrelor.R

class FragmentAlarmBinding private constructor(
    override val root: MotionLayout,
    val alarmLayout: MotionLayout,
    val endView: View,
    val messageText: TextView,
    val saveButton: Button,
    val startView: View,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun bind(rootView: View): FragmentAlarmBinding {
            val alarmLayout = rootView as MotionLayout
            return FragmentAlarmBinding(
                alarmLayout,
                alarmLayout,
                rootView.require(R.id.end_view),
                rootView.require(R.id.message_text),
                rootView.require(R.id.save_button),
                rootView.require(R.id.start_view),
            )
        }

        private fun <T : View> View.require(id: Int): T = findViewById(id)
            ?: throw NullPointerException("Missing required view with ID: ${resources.getResourceName(id)}")
    }
}
