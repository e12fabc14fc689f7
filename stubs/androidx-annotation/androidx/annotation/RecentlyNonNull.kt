// Stands in for androidx.annotation.RecentlyNonNull (the Android SDK's android.jar holds it; no androidx artifact on
// Maven Central does): marks a value that is never null, as the billing library's own API notes do.
package androidx.annotation

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class RecentlyNonNull
