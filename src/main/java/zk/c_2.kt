/*
 * Random numbers for the Sparks particles.
 */
package zk

import kotlin.random.Random

object c_2 {

    /**
     * A uniform Int from min to max, both included; when max is not above min (a view too small
     * for the bounds) it is min.
     */
    fun e(min: Int, max: Int): Int = if (max <= min) min else Random.nextInt(min, max + 1)
}
