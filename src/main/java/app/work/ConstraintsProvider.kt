/*
 * Declares one call that supplies work Constraints to callers.
 */
package app.work

import androidx.work.Constraints

interface ConstraintsProvider {
    fun getConstraints(): Constraints
}
