/*
 * Random numbers for the Sparks particles.
 */
package co.cyrelor.modules.sparks

import kotlin.random.Random

object Randoms {

    /**
     * A uniform Int from min to max, both included; when max is not above min (a view too small
     * for the bounds) it is min.
     */
    fun intBetween(min: Int, max: Int): Int = if (max <= min) min else Random.nextInt(min, max + 1)
}
