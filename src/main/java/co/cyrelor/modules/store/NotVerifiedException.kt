/*
 * An exception with no message, whose code starts at 0 and can be set only inside the class.
 */
package co.cyrelor.modules.store

class NotVerifiedException() : Exception() {

    var code:Int = 0
        private set
}
