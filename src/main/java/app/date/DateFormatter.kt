/*
 * Turns a Date into a String; one implementation formats it by a pattern and a locale.
 */
package app.date

import java.util.Date

interface DateFormatter {
    
    fun format(date: Date): String
    
}
