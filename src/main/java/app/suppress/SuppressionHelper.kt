/*
 * Calls Throwable.addSuppressed through reflection, using a method looked up once when the private
 * object is first accessed, and supplies a default suppress strategy. Both methods are open, so
 * subclasses can replace either one.
 */
package app.suppress

import app.strategy.DefaultSuppressStrategy
import app.strategy.SuppressStrategy

open class SuppressionHelper {
    
    // Calls Throwable.addSuppressed reflectively when the runtime provides it.
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method was found, the null check skips the call and the exception is not
        // attached.
        ReflectionCache.addSuppressedMethod?.invoke(cause, exception)
    }
    
    open fun createStrategy(): SuppressStrategy {
        return DefaultSuppressStrategy()
    }
    
    private object ReflectionCache {
        
        val throwableMethods = Throwable::class.java.methods
        
        val addSuppressedMethod = throwableMethods.firstOrNull { it.name == "addSuppressed" &&
                                          it.parameterTypes.single() == Throwable::class.java }
        
        val getSuppressedMethod = throwableMethods.firstOrNull { it.name == "getSuppressed" }
        
    }
    
}
