/*
 * Models a purchase record from a server, compared by value, and builds one from a JSON object
 * whose date fields are UTC text turned into epoch seconds. parse is the only way in from JSON,
 * and parseDate serves it for the three timestamp fields. A missing required key or an unreadable
 * date makes parse throw rather than return a partial record.
 */
package co.cyrelor.modules.store

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class PurchaseInfo(
        val productId: String,
        val purchaseToken: String,
        val orderId: String,
        val status: String,
        val type: String,
        val isActive: Boolean,
        val dateCreated: Long,
        private val dateUpdated: Long,
        val dateExpire: Long,
        val isAutoRenewing: Boolean
) {
    /**
     * Every constructor field takes part, including the private dateUpdated, so two records that
     * differ only in update time are unequal; the order of the checks only affects how soon a
     * mismatch is found.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is PurchaseInfo -> false
            productId != other.productId -> false
            purchaseToken != other.purchaseToken -> false
            orderId != other.orderId -> false
            status != other.status -> false
            type != other.type -> false
            isActive != other.isActive -> false
            dateCreated != other.dateCreated -> false
            dateUpdated != other.dateUpdated -> false
            dateExpire != other.dateExpire -> false
            isAutoRenewing != other.isAutoRenewing -> false
            else -> true
        }
    }

    /**
     * Folds the same fields as equals, multiplying by 31 at each step, so equal records always
     * hash alike; each boolean adds 1 or 0.
     */
    override fun hashCode(): Int {
        var result = productId.hashCode()
        result = 31 * result + purchaseToken.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (if (isActive) 1 else 0)
        result = 31 * result + dateCreated.hashCode()
        result = 31 * result + dateUpdated.hashCode()
        result = 31 * result + dateExpire.hashCode()
        result = 31 * result + (if (isAutoRenewing) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "PurchaseInfo(productId=$productId, purchaseToken=$purchaseToken, orderId=$orderId, status=$status, type=$type, active=$isActive, dateCreated=$dateCreated, dateUpdated=$dateUpdated, dateExpire=$dateExpire, autoRenewing=$isAutoRenewing)"
    }

    companion object Factory {
        // Parses a UTC timestamp into seconds since the epoch
        @Throws(ParseException::class)
        private fun parseDate(value: String): Long {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            format.timeZone = TimeZone.getTimeZone("UTC")
            // parse throws ParseException for text it cannot read; the elvis branch only satisfies
            // the nullable platform return type.
            val date: Date = format.parse(value) ?: throw ParseException("EmptyDate", 0)
            // Date.time is in milliseconds and integer division truncates, so 1999 ms becomes 1
            // second.
            return date.time / 1000
        }

        fun parse(jsonObject: JSONObject): PurchaseInfo {
            val productId = jsonObject.getString("product_id")
            val purchaseToken = jsonObject.getString("purchase_token")
            val orderId = jsonObject.getString("order_id")
            val status = jsonObject.getString("status")
            val type = jsonObject.getString("type")
            val isActive = jsonObject.getBoolean("is_active")
            val dateCreated = parseDate(jsonObject.getString("created_dt"))
            val dateUpdated = parseDate(jsonObject.getString("updated_dt"))
            val dateExpire = parseDate(jsonObject.getString("expire_dt"))
            // Unlike the keys above, this one is optional: optBoolean yields false when it is
            // absent, while getString and getBoolean throw JSONException.
            val isAutoRenewing = jsonObject.optBoolean("autoRenewing")

            return PurchaseInfo(productId, purchaseToken, orderId, status, type, isActive, dateCreated, dateUpdated, dateExpire, isAutoRenewing)
        }
    }
}
