// Stands in for androidx.viewbinding.ViewBinding (the Android Gradle plugin's viewbinding library, not on Maven Central).
package androidx.viewbinding

import android.view.View

/**
 * A binding of a layout's views; root is the layout's outermost view.
 */
interface ViewBinding {
    val root: View
}
