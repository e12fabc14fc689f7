/*
 * Formats dates with a single SimpleDateFormat, built once from the given pattern and locale and
 * reused for every call.
 */
package app.date

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PatternDateFormatter(
    pattern: String,
    locale: Locale
) : DateFormatter {
    
    private val dateFormat = SimpleDateFormat(pattern, locale)
    
    override fun format(date: Date): String = dateFormat.format(date)
    
}
