/*
 * React Native module that lets JS make a scroll view, found by its tag, report its flings.
 * patchScrollViewWithTag installs a reporting scroller on the UI queue thread. Each later fling
 * reaches onFling, which emits a "ScrollViewFling" event whose payload is built by the make*
 * helpers. stopScrollAt smoothly scrolls a view to a position given in DIP. Tags that resolve to
 * other view types are ignored by both methods.
 */
package co.cyrelor.modules.timepickerscrollviewpatcher

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.annotations.FrameworkAPI
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.facebook.react.views.scroll.ReactScrollView

class TimePickerScrollViewPatcherModule(
    private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {

    /**
     * JS finds the module under this string, so renaming it breaks the JS side.
     */
    override fun getName(): String {
        return "TimePickerScrollViewPatcherModule"
    }

    /**
     * Pixel offsets become density-independent units; for example, 300 px at density 3 is sent as
     * 100.0.
     */
    private fun makeContentOffsetMap(x: Int, y: Int): WritableMap {
        return Arguments.createMap().apply {
            putDouble("x", PixelUtil.toDIPFromPixel(x.toFloat()).toDouble())
            putDouble("y", PixelUtil.toDIPFromPixel(y.toFloat()).toDouble())
        }
    }

    /**
     * Unlike the offsets, velocities are sent as the raw integers the scroller received, with no
     * DIP conversion.
     */
    private fun makeVelocityMap(x: Int, y: Int): WritableMap {
        return Arguments.createMap().apply {
            putInt("x", x)
            putInt("y", y)
        }
    }

    /**
     * Uses the same DIP conversion as the content offset, but these values are the fling's
     * computed end position.
     */
    private fun makeFlingMap(x: Int, y: Int): WritableMap {
        return Arguments.createMap().apply {
            putDouble("x", PixelUtil.toDIPFromPixel(x.toFloat()).toDouble())
            putDouble("y", PixelUtil.toDIPFromPixel(y.toFloat()).toDouble())
        }
    }

    /**
     * The event body has contentOffset and fling in DIP, velocity unconverted, and target, which
     * is the tag the view was patched with.
     */
    private fun makeFlingPayload(
        contentOffsetX: Int,
        contentOffsetY: Int,
        velocityX: Int,
        velocityY: Int,
        flingX: Int,
        flingY: Int,
        target: Int
    ): WritableMap {
        return Arguments.createMap().apply {
            putMap("contentOffset", makeContentOffsetMap(contentOffsetX, contentOffsetY))
            putMap("velocity", makeVelocityMap(velocityX, velocityY))
            putMap("fling", makeFlingMap(flingX, flingY))
            putInt("target", target)
        }
    }

    /**
     * Runs when a patched scroller starts a fling. The emit is posted to the native modules queue
     * thread instead of running inline, and the event name must match the name JS listens for.
     */
    @OptIn(FrameworkAPI::class)
    internal fun onFling(
        contentOffsetX: Int,
        contentOffsetY: Int,
        velocityX: Int,
        velocityY: Int,
        flingX: Int,
        flingY: Int,
        target: Int
    ) {
        context.runOnNativeModulesQueueThread {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
                "ScrollViewFling",
                makeFlingPayload(
                    contentOffsetX,
                    contentOffsetY,
                    velocityX,
                    velocityY,
                    flingX,
                    flingY,
                    target
                )
            )
        }
    }

    @ReactMethod
    fun patchScrollViewWithTag(tag: Int) {
        // Returns with no error to JS if UIManagerModule is unavailable.
        val uiManager = context.getNativeModule(UIManagerModule::class.java) ?: return
        // The view lookup and the field swap run on the UI queue thread, where views are handled.
        context.runOnUiQueueThread {
            try {
                // The Boolean that the patch helpers return is ignored here, and views of any
                // other type are left as they are.
                when (val view = uiManager.resolveView(tag)) {
                    is ReactScrollView -> ScrollCallbackOverScroller.patchScrollView(
                        view,
                        context,
                        tag
                    ) { contentOffsetX, contentOffsetY, velocityX, velocityY, flingX, flingY, target ->
                        onFling(
                            contentOffsetX,
                            contentOffsetY,
                            velocityX,
                            velocityY,
                            flingX,
                            flingY,
                            target
                        )
                    }

                    is ReactHorizontalScrollView -> ScrollCallbackOverScroller.patchHorizontalScrollView(
                        view,
                        context,
                        tag
                    ) { contentOffsetX, contentOffsetY, velocityX, velocityY, flingX, flingY, target ->
                        onFling(
                            contentOffsetX,
                            contentOffsetY,
                            velocityX,
                            velocityY,
                            flingX,
                            flingY,
                            target
                        )
                    }
                }
            } catch (ex: Exception) {
                // An IllegalViewOperationException from resolveView, such as for a tag with no
                // view, is swallowed, and any other exception is rethrown.
                when(ex) {
                    is IllegalViewOperationException -> { }
                    else -> throw ex
                }
            }
        }
    }

    /**
     * Although it is declared blocking synchronous, the scroll itself is handed to the UI queue
     * thread. Input is in DIP and is converted to pixels; for example, x = 100 at density 3
     * scrolls to 300 px.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun stopScrollAt(tag: Int, x: Double, y: Double) {
        val uiManager = context.getNativeModule(UIManagerModule::class.java) ?: return
        context.runOnUiQueueThread {
            // A tag with no view, as in the patch method, scrolls nothing.
            val view = try {
                uiManager.resolveView(tag)
            } catch (ex: IllegalViewOperationException) {
                return@runOnUiQueueThread
            }

            if (view is ReactScrollView) {
                view.smoothScrollTo(
                    PixelUtil.toPixelFromDIP(x).toInt(),
                    PixelUtil.toPixelFromDIP(y).toInt()
                )
            }

            // This is a separate check because the two React view classes are tested
            // independently; any other view type gets no scroll.
            if (view is ReactHorizontalScrollView) {
                view.smoothScrollTo(
                    PixelUtil.toPixelFromDIP(x).toInt(),
                    PixelUtil.toPixelFromDIP(y).toInt()
                )
            }
        }
    }
}
