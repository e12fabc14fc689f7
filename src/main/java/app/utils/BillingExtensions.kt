/*
 * Flattens product details into a key-value product map and turns both billing exception types
 * into one error map with a string code and a userInfo description.
 */
package app.utils

import co.cyrelor.modules.store.BillingCommonException
import co.cyrelor.modules.store.billing.BillingException

import com.android.billingclient.api.SkuDetails
import com.facebook.react.bridge.WritableMap

import java.util.Currency

/**
 * price_string and localized_price hold the same value. price_double is micros divided by a
 * million, so 4_990_000 gives 4.99.
 */
fun SkuDetails.toProductMap(): Map<String, Any?> {
  return mapOf(
    "title" to title,
    "description" to description,
    "type" to type,
    "productId" to sku,
    "price_micros" to priceAmountMicros,
    "price_string" to price,
    "price_currency_code" to priceCurrencyCode,
    "price_double" to getPriceAmount(),
    "localized_price" to price,
    "localized_price_yearly" to getLocalizedYearlyPrice(),
    "localized_price_monthly" to getLocalizedMonthlyPrice(),
    "localized_price_weekly" to getLocalizedWeeklyPrice(),
    "localized_introductory_price" to introductoryPrice,
    "locale_currency_symbol" to Currency.getInstance(priceCurrencyCode).symbol
  )
}

fun BillingCommonException.toCommonErrorMap(): WritableMap {
  return toErrorMap(code, this.message)
}

fun BillingException.toBillingErrorMap(): WritableMap {
  return toErrorMap(code, this.message)
}

/**
 * toWritableMap drops a null message value, which leaves userInfo empty. The code is sent as a
 * string.
 */
private fun toErrorMap(code: Int, message: String?): WritableMap {
  return mapOf(
    "code" to code.toString(),
    "userInfo" to mapOf("NSLocalizedDescription" to message)
  ).toWritableMap()
}
