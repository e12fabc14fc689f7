/*
 * The activity that hosts the React root view.
 */
package co.cyrelor

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "Cyrelor"
}
