/*
 * Renders drifting, shrinking, blurred dots on a transparent TextureView. spawnParticles fills a
 * shared particle list sized to the view area. When the surface becomes available, a background
 * RenderThread starts a loop: it locks the canvas, moves and shrinks each particle, recycles any
 * that reach minimum size, and draws each one with size-dependent blur and colour. The loop ends
 * when the surface is destroyed, which stops and joins the thread before the texture is released.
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

class SparksView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {
    /**
     * Velocities are divided by this, so dots move fewer physical pixels per frame on denser
     * screens.
     */
    private val density: Float = context.resources.displayMetrics.density
    private var running: Boolean = false

    private var particleCount: Int = 20
    private var minRadius: Int = 1
    private var maxRadius: Int = 10
    /**
     * Radius shrinks by this much each frame, so a 9.99 particle needs about 8,990 frames to fall
     * to minRadius 1 and respawn.
     */
    private var fadeStep = 0.001f
    private var birthRate = 1.0f

    /**
     * Regenerates every particle using the current size. Before layout, width and height are 0,
     * which gives a count of 0 until onSizeChanged runs.
     */
    fun setBirthRate(birthRate: Float) {
        this.birthRate = birthRate
        spawnParticles(width, height)
    }

    /**
     * The render thread reads the colours on its next frame, so existing particles change colour
     * without being respawned.
     */
    fun setWhite(white: Boolean) {
        if (white) {
            secondaryColor = Color.WHITE
            primaryColor = Color.WHITE
        } else {
            primaryColor = Color.parseColor("#B250FF")
            secondaryColor = Color.parseColor("#802DF6")
        }
    }

    private val particles = mutableListOf<Particle>()

    private var primaryColor = Color.parseColor("#B250FF")
    private var secondaryColor = Color.parseColor("#802DF6")

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 1f
    }

    init {
        surfaceTextureListener = SurfaceListener()
        // Without this, the cleared canvas would not let the content underneath show through.
        isOpaque = false
        isClickable = false;
        isFocusable = false;
        isFocusableInTouchMode = false;
    }

    private fun spawnParticles(width: Int, height: Int) {
        // The count scales with area. For example, 1080×1920 at birth rate 1 gives 2,073,600 /
        // 30,000 = 69.12, which truncates to 69 particles.
        synchronized(particles) {
            particleCount = (birthRate * width * height / 30000).toInt()
            // Clearing first means a resize or rate change replaces the whole population rather
            // than adding to it.
            particles.clear()
            for (i in 0 until particleCount) {
                particles.add(Particle.create(minRadius, maxRadius, width, height))
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        spawnParticles(w, h)
        super.onSizeChanged(w, h, oldw, oldh)
    }

    private inner class SurfaceListener : SurfaceTextureListener {
        /**
         * A thread can be started only once. The destroy callback nulls the field, so each new
         * surface gets a new RenderThread.
         */
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            running = true
            if (renderThread == null) {
                renderThread = RenderThread()
            }
            renderThread!!.start()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        }

        /**
         * Stops and joins the loop before returning true, so no frame locks the canvas after the
         * SurfaceTexture is released.
         */
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            running = false
            renderThread?.stopRendering()
            renderThread = null
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    private var renderThread: RenderThread? = null

    private inner class RenderThread : Thread() {
        @Volatile
        private var running = true

        /**
         * Weights firstColor by fraction and secondColor by the rest, then raises each channel by
         * whiten percent, capping at 255. For example, with fraction 0.5, red 128 and 178 give 64
         * + 89 = 153, and whiten 20 lifts that to 183.
         */
        fun blendColor(fraction: Float, whiten: Int, firstColor: Int, secondColor: Int): Int {
            var a = 0
            var r = 0
            var g = 0
            var b = 0
            a += (Color.alpha(firstColor) * fraction).toInt()
            r += (Color.red(firstColor) * fraction).toInt()
            g += (Color.green(firstColor) * fraction).toInt()
            b += (Color.blue(firstColor) * fraction).toInt()
            a += (Color.alpha(secondColor) * (1 - fraction)).toInt()
            r += (Color.red(secondColor) * (1 - fraction)).toInt()
            g += (Color.green(secondColor) * (1 - fraction)).toInt()
            b += (Color.blue(secondColor) * (1 - fraction)).toInt()
            a = a * (100 + whiten) / 100
            r = r * (100 + whiten) / 100
            g = g * (100 + whiten) / 100
            b = b * (100 + whiten) / 100
            return Color.argb(
                if (a >= 255) 255 else a,
                if (r >= 255) 255 else r,
                if (g >= 255) 255 else g,
                if (b >= 255) 255 else b
            )
        }

        override fun run() {
            while (running) {
                var canvas: Canvas? = null
                try {
                    canvas = lockCanvas()
                    synchronized(particles) {
                        // CLEAR wipes the previous frame to full transparency instead of painting
                        // over it.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        for (i in 0 until particleCount) {
                            val particle = particles[i]

                            var justSpawned = false

                            // Particles shrink and drift while above minRadius. At or below it,
                            // they are recycled with a fresh size and position.
                            if (particle.radius > minRadius) {
                                particle.radius -= fadeStep
                                particle.x += particle.vx / density
                                particle.y += particle.vy / density
                            } else {
                                // Respawn
                                particle.respawn(minRadius, maxRadius, width, height)
                                justSpawned = true
                            }

                            // Particles that leave one edge wrap around to the opposite edge.
                            if (particle.x < 0) {
                                particle.x = width.toFloat()
                            } else if (particle.x > width) {
                                particle.x = 0f
                            }

                            if (particle.y < 0) {
                                particle.y = height.toFloat()
                            } else if (particle.y > height) {
                                particle.y = 0f
                            }

                            if (particle.radius > 0) {
                                // Larger dots get a fraction near 1, which means more blur and a
                                // colour closer to secondaryColor. For example, radius 5 of 10
                                // gives a blur radius of 4.
                                val fraction = particle.radius / maxRadius
                                if (justSpawned) {
                                    particle.currentAlpha = 0
                                } else {
                                    if (particle.currentAlpha != particle.maxAlpha) {
                                        val delta = particle.maxAlpha - particle.currentAlpha
                                        // Each frame, alpha closes one fiftieth of the remaining
                                        // gap, using integer division but at least 1, and jumps
                                        // straight to maxAlpha once the gap is 10 or less. For
                                        // example, going from 0 toward 200 adds 4.
                                        particle.currentAlpha = if (delta > 10) particle.currentAlpha + maxOf(delta / 50, 1) else particle.maxAlpha
                                    }
                                }

                                paint.maskFilter = BlurMaskFilter(8f * fraction, BlurMaskFilter.Blur.NORMAL)
                                paint.color = blendColor(fraction, particle.whiten, secondaryColor, primaryColor)
                                // Set after the colour, so it replaces the alpha that blendColor
                                // computed.
                                paint.alpha = particle.currentAlpha
                                canvas.drawCircle(particle.x, particle.y, particle.radius, paint)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The error is printed and the loop continues with the next frame.
                    e.printStackTrace()
                } finally {
                    // The canvas is posted only if lockCanvas returned one, and this happens even
                    // when drawing threw.
                    canvas?.let { unlockCanvasAndPost(it) }
                }
            }
        }

        /**
         * Blocks the caller until run has exited. An interruption while waiting is ignored.
         */
        fun stopRendering() {
            running = false
            try {
                join()
            } catch (e: InterruptedException) {
            }
        }
    }
}
