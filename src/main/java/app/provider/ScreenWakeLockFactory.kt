/*
 * Returns a new ScreenWakeLock instance from every create call.
 */
package app.provider

import app.unity.ScreenWakeLock

class ScreenWakeLockFactory {
    
    fun create(): ScreenWakeLock {
        return ScreenWakeLock()
    }
}
