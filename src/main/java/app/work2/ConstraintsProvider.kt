/*
 * Declares one call that supplies a v_2 value to callers.
 */
package app.work2

import future.v_2

interface ConstraintsProvider {
    fun getConstraints(): v_2
}
