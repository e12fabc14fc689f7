/*
 * Holds one particle's radius, position, velocity and alpha, and fills them from random Ints
 * within bounds taken from the radius range and area size. create builds a new particle with
 * currentAlpha 0. reset refills radius, position and velocity in place but keeps maxAlpha,
 * currentAlpha and whiten.
 */
package co.cyrelor.modules.sparks

import kotlin.math.ceil

data class Particle(
    var radius: Float,
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    val maxAlpha: Int,
    var currentAlpha: Int,
    val whiten: Int
) {
    companion object {
        fun create(radiusMin: Int, radiusMax: Int, width: Int, height: Int): Particle {
            // The bounds are scaled by 100 and the result divided by 100, giving hundredths: radii
            // 2..5 pass 200..500, and 347 yields 3.47.
            val r = Randoms.intBetween((radiusMin * 100), (radiusMax * 100)).toFloat() / 100
            val x = Randoms.intBetween(0, width).toFloat()
            // The upper y bound subtracts the rounded-up radius and 16; height 500 with radius
            // 3.47 gives 500 - 4 - 16 = 480.
            val y = Randoms.intBetween(0, (height - ceil(r).toInt() - 16)).toFloat()
            // Bounds of -10 and 10 divided by 100 keep each velocity component within ±0.1.
            val vx = Randoms.intBetween(-10, 10).toFloat() / 100
            val vy = Randoms.intBetween(-10, 10).toFloat() / 100
            val maxAlpha = Randoms.intBetween(150, 255)
            val currentAlpha = 0
            val whiten = Randoms.intBetween(0, 50)
            return Particle(r, x, y, vx, vy, maxAlpha, currentAlpha, whiten)
        }
    }

    fun reset(radiusMin: Int, radiusMax: Int, width: Int, height: Int) {
        // Uses the same bounds as create, so a recycled particle gets a fresh size and position
        // without allocating a new object.
        radius = Randoms.intBetween((radiusMin * 100), (radiusMax * 100)).toFloat() / 100
        x = Randoms.intBetween(0, width).toFloat()
        y = Randoms.intBetween(0, (height - ceil(radius).toInt() - 16)).toFloat()
        vx = Randoms.intBetween(-10, 10).toFloat() / 100
        vy = Randoms.intBetween(-10, 10).toFloat() / 100
    }
}
