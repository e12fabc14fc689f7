/*
 * Holds the components that MainApplication builds once, one locator per application, so that
 * packages, services, receivers and fragments look them up by their class.
 */
package locator

import android.app.Application
import java.util.WeakHashMap
import kotlin.reflect.KClass

class ServiceLocator private constructor() {

    private val components = mutableMapOf<KClass<*>, Any>()

    fun <T : Any> register(type: KClass<T>, component: T) {
        components[type] = component
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(type: KClass<T>): T =
        components[type] as T? ?: throw IllegalStateException("${type.simpleName} is not registered")

    companion object {
        private val locators = WeakHashMap<Application, ServiceLocator>()

        fun from(app: Application): ServiceLocator = synchronized(locators) {
            locators.getOrPut(app) { ServiceLocator() }
        }

        fun get(app: Application): ServiceLocator = from(app)
    }
}
