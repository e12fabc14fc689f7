/*
 * Draws a transparent, non-interactive layer of blurred, drifting circles, using a background
 * thread that repaints a TextureView in a loop. Particles are rebuilt on the UI thread whenever
 * the view size or birth rate changes. The render thread starts when the surface texture becomes
 * available and is stopped and joined when it is destroyed. Each frame clears the canvas, then
 * shrinks, moves, wraps, fades in and tints every particle. The render thread reads the particle
 * list, the count, the colours and the lifetimes that the UI-thread setters write; the list and
 * the count change and are read only under the list's lock.
 */
package co.cyrelor.modules.sparks

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import kotlin.math.min

/**
 * The JvmOverloads constructor lets the view be built from code or inflated from XML.
 */
class ParticleView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextureView(context, attrs, defStyle) {
    private val particles: MutableList<Particle> = mutableListOf()
    private val density = context.resources.displayMetrics.density

    // General Config
    private var particleCount = 20
    private var minLife: Int = 1
    private var maxLife: Int = 10
    private var decayRate = .001f
    private var birthRate: Float = 1f

    // Color Config
    private var primaryColor = Color.parseColor("#B250FF")
    private var secondaryColor = Color.parseColor("#802DF6")

    // Reusables
    private val paint = Paint()
    private var renderThread: RenderThread? = null

    private var running = false

    /**
     * The blur mask softens every circle by 8 px, so each particle is drawn as a glow rather than
     * a hard disc.
     */
    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 1f
        paint.maskFilter = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
        surfaceTextureListener = object: SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                running = true
                // An existing thread is reused and a new one is built only when none is held.
                renderThread = renderThread ?: RenderThread()
                renderThread!!.start()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {}

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                running = false
                // stopRendering joins the thread, so this callback blocks until the current frame
                // finishes. Returning true lets the view release the surface.
                renderThread?.stopRendering()
                renderThread = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

        running = false

        // Disable touch events
        isOpaque = false
        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
    }

    private fun spawnParticles(width: Int, height: Int) {
        // The count scales with area. For example, a birth rate of 1 on a 1080×1920 view gives
        // 2,073,600 / 30000 = 69.12, which becomes 69 particles. A zero-sized view gets none.
        synchronized(particles) {
            particleCount = (birthRate * width * height / 30000).toInt()
            particles.clear()
            for (i in 0 until particleCount) {
                particles.add(Particle.create(minLife, maxLife, width, height))
            }
        }
    }

    /**
     * The particles are respawned before the size change is passed up, so they always match the
     * current bounds.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        spawnParticles(w, h)
        super.onSizeChanged(w, h, oldw, oldh)
    }

    fun setBirthRate(birthRate: Float) {
        this.birthRate = birthRate
        // This uses the current width and height, so calling it before layout yields zero
        // particles until onSizeChanged runs.
        spawnParticles(this.width, this.height)
    }

    fun setParticleColor(particleColor: String) {
        // An empty string leaves the colours unchanged. Color.parseColor throws on an unrecognised
        // string. Setting both colours to the same value makes the blend a single hue.
        if (particleColor.isNotEmpty()) {
            primaryColor = Color.parseColor(particleColor)
            secondaryColor = Color.parseColor(particleColor)
        }
    }

    fun setWhite(isWhite: Boolean) {
        if (isWhite) {
            primaryColor = Color.WHITE
            secondaryColor = Color.WHITE
        } else {
            // These are the same defaults the fields start with.
            primaryColor = Color.parseColor("#B250FF")
            secondaryColor = Color.parseColor("#802DF6")
        }
    }

    private inner class RenderThread : Thread() {
        /**
         * Volatile makes the stop request written from the UI thread visible to the render loop.
         */
        @Volatile private var running = true

        init {
            running = true
        }

        fun blendColors(ratio: Float, whiteIntensity: Int, from: Int, to: Int): Int {
            val inverseRatio = 1 - ratio
            // Each channel is a weighted mix, then brightened by whiteIntensity percent. For
            // example, ratio 0.5, whiteIntensity 20, and channels of 100 and 200 give (50 + 100) ×
            // 120 / 100 = 180.
            val a: Int = ((Color.alpha(from) * ratio).toInt() + (Color.alpha(to) * inverseRatio).toInt()) * (100 + whiteIntensity) / 100
            val r: Int = ((Color.red(from) * ratio).toInt() + (Color.red(to) * inverseRatio).toInt()) * (100 + whiteIntensity) / 100
            val g: Int = ((Color.green(from) * ratio).toInt() + (Color.green(to) * inverseRatio).toInt()) * (100 + whiteIntensity) / 100
            val b: Int = ((Color.blue(from) * ratio).toInt() + (Color.blue(to) * inverseRatio).toInt()) * (100 + whiteIntensity) / 100

            // Brightening can push a channel past 255, so each one is capped.
            return Color.argb(min(a, 255), min(r, 255), min(g, 255), min(b, 255))
        }

        fun stopRendering() {
            running = false
            try {
                join()
            } catch (e: InterruptedException) {
            }
        }

        override fun run() {
            while (running) {
                var canvas: Canvas? = null
                try {
                    canvas = lockCanvas()
                    // A null canvas ends run entirely, not just this frame.
                    if (canvas == null) return
                    // every frame do the following
                    synchronized(particles) {
                        // clear screen
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                        for ( i in 0 until particleCount ) {
                            val particle = particles[i]
                            var justSpawned = false
                            // A particle shrinks by decayRate each frame until its radius reaches
                            // minLife, then it is reset in place. At 0.001 per frame, going from
                            // 10 to 1 takes 9000 frames.
                            if (particle.radius > minLife) {
                                particle.radius -= decayRate
                                // Dividing by density slows movement on denser screens.
                                particle.x += particle.vx / density
                                particle.y += particle.vy / density
                            } else {
                                particle.reset(minLife, maxLife, width, height)
                                justSpawned = true
                            }

                            // make sure we're not going outside the canvas, if we are go to opposite side of screen
                            if (particle.x < 0) particle.x = width.toFloat()
                            else if (particle.x > width.toFloat()) particle.x = 0f

                            // Going past one edge wraps the particle to the opposite edge, on each
                            // axis independently.
                            if (particle.y < 0) particle.y = height.toFloat()
                            else if (particle.y > height.toFloat()) particle.y = 0f

                            // draw circle if radius is > 0
                            if (particle.radius > 0) {
                                // compute color interpolation value from the radius
                                val ratio = particle.radius / maxLife

                                // make sure particle is invisible when it is just spawned,
                                // otherwise fade it in towards its max alpha
                                if (justSpawned) {
                                    // A freshly reset particle starts invisible so it does not pop
                                    // in.
                                    particle.currentAlpha = 0
                                } else if (particle.currentAlpha != particle.maxAlpha) {
                                    val diff: Int = (particle.maxAlpha - particle.currentAlpha)
                                    // Alpha rises by a fiftieth of the remaining gap each frame,
                                    // at least 1, and snaps to maxAlpha once the gap is 10 or
                                    // less. For example, from 0 toward 200 the first step adds 4.
                                    particle.currentAlpha = if (diff > 10)  particle.currentAlpha + maxOf(diff / 50, 1) else particle.maxAlpha
                                }

                                paint.color = blendColors(ratio, particle.whiten, secondaryColor, primaryColor)
                                // This replaces the alpha produced by blendColors with the
                                // particle's fade-in alpha.
                                paint.alpha = particle.currentAlpha
                                canvas.drawCircle(particle.x, particle.y, particle.radius, paint)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Errors are logged and the loop keeps going. The finally block still posts
                    // any locked canvas.
                    e.printStackTrace()
                } finally {
                    canvas?.let {
                        // Every locked canvas must be unlocked to post the frame and let the next
                        // lockCanvas succeed.
                        unlockCanvasAndPost(it)
                    }
                }
            }
        }
    }
}
