/*
 * An OverScroller subclass that reports every fling to a callback, plus helpers that put it inside
 * React Native scroll views by replacing their private mScroller fields through reflection. The
 * patch helpers create one scroller per view, match its friction to the view's deceleration rate,
 * and write it into both the platform class's field and the React class's field, because each
 * class declares its own. After that, every fling the view starts runs through the overridden
 * fling. That method lets the base class compute the end position, then passes the end position on
 * with the tag given at patch time.
 */
package co.cyrelor.modules.timepickerscrollviewpatcher

import android.content.Context
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.OverScroller
import android.widget.ScrollView
import app.result.AlarmSoundResult
import app.result.getOrNull
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.facebook.react.views.scroll.ReactScrollView
import java.lang.reflect.Field

/**
 * The constructor is private, so instances come only from the patch helpers, and target is echoed
 * unchanged in every callback.
 */
class ScrollCallbackOverScroller private constructor(
    context: Context,
    private val target: Int,
    private val flingCallback: (
        contentOffsetX: Int,
        contentOffsetY: Int,
        velocityX: Int,
        velocityY: Int,
        flingX: Int,
        flingY: Int,
        target: Int
    ) -> Unit
) : OverScroller(context) {
    override fun fling(
        startX: Int,
        startY: Int,
        velocityX: Int,
        velocityY: Int,
        minX: Int,
        maxX: Int,
        minY: Int,
        maxY: Int,
        overX: Int,
        overY: Int
    ) {
        // super.fling must run first, because finalX and finalY hold the new end position only
        // after it has computed them.
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY)
        // Reports the start, velocity and computed end position of the fling
        flingCallback(startX, startY, velocityX, velocityY, finalX, finalY, target)
    }

    companion object {
        /**
         * Finds only a field declared on exactly that class, not an inherited one, and makes it
         * accessible. A missing field gives Failure instead of throwing, but only
         * NoSuchFieldException is caught.
         */
        private fun <T : FrameLayout> findField(
            klass: Class<T>,
            fieldName: String
        ): AlarmSoundResult<Field> = try {
            val field = klass.getDeclaredField(fieldName)
            field.isAccessible = true
            AlarmSoundResult.Success(field)
        } catch (e: NoSuchFieldException) {
            AlarmSoundResult.Failure(e)
        }

        // Swaps the private scroller of both the platform and the React scroll view for one that reports flings
        fun patchHorizontalScrollView(
            scrollView: ReactHorizontalScrollView,
            context: Context,
            target: Int,
            flingCallback: (
                contentOffsetX: Int,
                contentOffsetY: Int,
                velocityX: Int,
                velocityY: Int,
                flingX: Int,
                flingY: Int,
                target: Int
            ) -> Unit
        ): Boolean {
            val scroller = ScrollCallbackOverScroller(context, target, flingCallback)
            // Friction is one minus the React deceleration rate; for example, a rate of 0.9 gives
            // a friction of 0.1.
            scroller.setFriction(1.0f - scrollView.getReactScrollViewScrollState().decelerationRate)
            // The platform HorizontalScrollView field is written first; on Failure the view keeps
            // its previous scroller in that field.
            val mScrollerField =
                findField(HorizontalScrollView::class.java, "mScroller").also { field ->
                    if (field is AlarmSoundResult.Success) {
                        field.value.set(scrollView, scroller)
                    }
                }.getOrNull()
            // ReactHorizontalScrollView declares its own mScroller, so it is looked up on that
            // class separately and pointed at the same scroller instance.
            val mReactScrollerField =
                findField(ReactHorizontalScrollView::class.java, "mScroller").also { field ->
                    if (field is AlarmSoundResult.Success) {
                        field.value.set(scrollView, scroller)
                    }
                }.getOrNull()
            // True only when both lookups succeeded; when the result is false, one field may be
            // patched while the other is not.
            return mScrollerField != null && mReactScrollerField != null
        }

        // Swaps the private scroller of both the platform and the React scroll view for one that reports flings
        fun patchScrollView(
            scrollView: ReactScrollView,
            context: Context,
            target: Int,
            flingCallback: (
                contentOffsetX: Int,
                contentOffsetY: Int,
                velocityX: Int,
                velocityY: Int,
                flingX: Int,
                flingY: Int,
                target: Int
            ) -> Unit
        ): Boolean {
            val scroller = ScrollCallbackOverScroller(context, target, flingCallback)
            scroller.setFriction(1.0f - scrollView.getReactScrollViewScrollState().decelerationRate)
            // The steps match patchHorizontalScrollView, with ScrollView and ReactScrollView as
            // the classes whose mScroller is replaced.
            val mScrollerField =
                findField(ScrollView::class.java, "mScroller").also { field ->
                    if (field is AlarmSoundResult.Success) {
                        field.value.set(scrollView, scroller)
                    }
                }.getOrNull()
            val mReactScrollerField =
                findField(ReactScrollView::class.java, "mScroller").also { field ->
                    if (field is AlarmSoundResult.Success) {
                        field.value.set(scrollView, scroller)
                    }
                }.getOrNull()
            // True only if both the ScrollView and the ReactScrollView field now hold the new
            // scroller.
            return mScrollerField != null && mReactScrollerField != null
        }
    }
}
