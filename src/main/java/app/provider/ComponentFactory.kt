/*
 * Returns a new ScreenWakeLock instance from every create call.
 */
package app.provider

import app.unity.ScreenWakeLock

class ComponentFactory {
    
    fun create(): ScreenWakeLock {
        return ScreenWakeLock()
    }
}
