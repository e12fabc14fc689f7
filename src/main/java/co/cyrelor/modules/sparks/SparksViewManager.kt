/*
 * Exposes ParticleView to React Native under the name "BRTSparks". It creates one view per
 * component instance and passes birthRate, particleColor and white straight to the view's own
 * setters.
 */
package co.cyrelor.modules.sparks

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class SparksViewManager: SimpleViewManager<ParticleView>() {
    override fun getName() = "BRTSparks"

    override fun createViewInstance(reactContext: ThemedReactContext): ParticleView {
        return ParticleView(reactContext)
    }

    @ReactProp(defaultFloat = 1.0f, name = "birthRate")
    fun setBirthRate(view: ParticleView, birthRate: Float) {
        // Inside apply this calls ParticleView.setBirthRate on the view; the manager's
        // two-argument method of the same name doesn't match the single argument.
        view.apply {
            setBirthRate(birthRate)
        }
    }

    @ReactProp(name = "particleColor")
    fun setParticleColor(view: ParticleView, particleColor: String) {
        // Resolves the same way: the view's one-argument setter receives the colour string
        // unchanged.
        view.apply {
            setParticleColor(particleColor)
        }
    }

    @ReactProp(defaultBoolean = false, name = "white")
    fun setWhite(view: ParticleView, white: Boolean) {
        view.apply {
            setWhite(white)
        }
    }
}
