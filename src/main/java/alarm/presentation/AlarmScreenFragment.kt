/*
 * Displays an alarm screen for one Alarm passed in the fragment arguments and lets the user stop
 * it. The view model is built by a factory that pulls its collaborators from the AppModule found
 * through ServiceLocator. Once the view exists, the fragment shows the view model's message flow
 * while started and sends stopAlarm with the argument alarm when the save button is clicked. Once
 * the button has a measured width, it also sets extents on two motion constraint sets.
 */
package alarm.presentation

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import co.cyrelor.R
import co.cyrelor.alarm.domain.model.Alarm
import app.utils.dimenPixelSize
import view.binding.ViewBindingProperty
import clock.ClockFormatProvider
import kotlinx.coroutines.launch
import app.di.AppModule
import locator.ServiceLocator
import clock.DeviceClock
import app.locale.LocaleProvider
import co.cyrelor.databinding.FragmentAlarmBinding

class AlarmScreenFragment : Fragment(R.layout.fragment_alarm) {
    private val viewBinding: FragmentAlarmBinding by ViewBindingProvider(this)

    /**
     * Always builds an AlarmViewModelImpl whatever modelClass is asked for, and needs the fragment
     * attached because it calls requireActivity and requireContext.
     */
    private val viewModelFactory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val application = requireActivity().application
            val appModule = ServiceLocator.get(application).get(AppModule::class)
            val deviceClock = DeviceClock(requireContext())
            val localeProvider = LocaleProvider()

            @Suppress("UNCHECKED_CAST")
            return AlarmViewModelImpl(
                stopAlarmUseCase = appModule.createStopAlarmUseCase(),
                alarmSaveAnalyticsEventsUseCase = appModule.createSaveAnalyticsEventsUseCase(),
                userAlarmListWorkOperationUseCase = appModule.createAlarmListUseCase(),
                userAlarmServiceStateUseCase = appModule.createAlarmStateUseCase(),
                analyticsEventFactory = appModule.createAnalyticsEventFactory(),
                deviceClock = deviceClock,
                dateFormatter = ClockFormatProvider(deviceClock, localeProvider).createFormatter()
            ) as T
        }
    }
    /**
     * Lazy, so the provider is first touched from onViewCreated; the factory runs only when
     * viewModelStore holds no AlarmViewModel yet.
     */
    private val viewModel: AlarmViewModel by lazy {
        ViewModelProvider(viewModelStore, viewModelFactory)[AlarmViewModel::class.java]
    }

    /**
     * Reads the key that create stores; requireArguments throws IllegalStateException if there is
     * no bundle at all.
     */
    private fun getAlarmArgument(): Alarm = requireArguments().getParcelable<Alarm>("KEY_ALARM")
        ?: throw IllegalArgumentException("Required value was null.")

    // Sizes the start and end views in both motion constraint sets from the button's width.
    private fun applyConstraintOffsets(button: View) {
        val startOffset = requireContext().dimenPixelSize(R.dimen.size_5x)
        val endOffset = requireContext().dimenPixelSize(R.dimen.size_10x)
        // For example, a 200 px wide button with size_5x resolving to 20 px gives a startExtent of
        // 220.
        val startExtent = button.width + startOffset
        val endExtent = button.width + endOffset

        // Both constraint sets get the same two extents, so the start and end sets agree on them.
        with(viewBinding) {
            val startSet = alarmLayout.getConstraintSet(R.id.alarm_start_set)
            startSet.constrainWidth(startView.id, startExtent)
            startSet.constrainWidth(endView.id, endExtent)

            val endSet = alarmLayout.getConstraintSet(R.id.alarm_end_set)
            endSet.constrainWidth(startView.id, startExtent)
            endSet.constrainWidth(endView.id, endExtent)
        }
    }

    private fun observeAndBind() {
        val messageFlow = viewModel.messageFlow
        val lifecycleOwner = viewLifecycleOwner
        // Runs in the view lifecycle scope and only while STARTED, so the binding is touched only
        // while the view exists.
        lifecycleOwner.lifecycleScope.launch {
            messageFlow
                .flowWithLifecycle(lifecycleOwner.lifecycle, Lifecycle.State.STARTED)
                .collect { message ->
                    viewBinding.messageText.text = message
                }
        }
        with(viewBinding.saveButton) {
            setOnClickListener {
                // The argument is read on each click, so a missing alarm fails at click time, not
                // at creation.
                viewModel.stopAlarm(getAlarmArgument())
            }
            // A laid-out button with no pending layout already has its final width; otherwise the
            // next layout pass is awaited.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                applyConstraintOffsets(this)
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removing itself first means the offsets are applied only once, not on
                        // every later layout change.
                        v.removeOnLayoutChangeListener(this)
                        applyConstraintOffsets(v)
                    }
                })
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeAndBind()
    }

    companion object {
        /**
         * Use this rather than the constructor, so the key read by getAlarmArgument is present.
         */
        fun create(alarm: Alarm): Fragment {
            return AlarmScreenFragment().apply {
                arguments = bundleOf("KEY_ALARM" to alarm)
            }
        }
    }

    /**
     * Binds the already inflated view through requireView, so it is only usable between
     * onCreateView and view destruction, matching the view lifecycle it reports.
     */
    class ViewBindingProvider(private val fragment: Fragment) : ViewBindingProperty<FragmentAlarmBinding>() {
        override fun createBinding(): FragmentAlarmBinding =
            FragmentAlarmBinding.bind(fragment.requireView())

        override fun getLifecycle(): Lifecycle = fragment.viewLifecycleOwner.lifecycle
    }
}
