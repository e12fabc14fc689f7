/*
 * Wraps the JVM default locale lookup in an instance method that callers can inject.
 */
package app.locale

import java.util.Locale

class LocaleProvider {
    fun getDefaultLocale(): Locale {
        return Locale.getDefault()
    }
}
