/*
 * Holds the promise of a battery-optimisation request while the user is in the system screen, and
 * answers it once when the app comes back.
 */
package alarm.proxy

import com.facebook.react.bridge.Promise

class ParkedPromise {

    private var promise: Promise? = null

    /**
     * Parks the promise, or drops the parked one when given null.
     */
    fun park(promise: Promise?) {
        this.promise = promise
    }

    fun complete(result: Any?) {
        promise?.resolve(result)
        promise = null
    }
}
