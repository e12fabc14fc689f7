/*
 * Derives per-month, per-week and per-year price strings from a subscription's ISO 8601 billing
 * period. It returns the store-formatted price when the period already matches, and a computed
 * amount otherwise.
 */
package co.cyrelor.billing

import com.android.billingclient.api.SkuDetails
import com.revenuecat.purchases.common.priceAmount
import java.text.NumberFormat
import java.util.Currency

/**
 * Uses the default locale's currency layout with the currency set to the given code;
 * Currency.getInstance throws on an unknown code.
 */
private fun formatCurrency(amount: Double, currencyCode: String, maximumFractionDigits: Int = 2): String {
  val format = NumberFormat.getCurrencyInstance()
  format.maximumFractionDigits = maximumFractionDigits
  format.currency = Currency.getInstance(currencyCode)

  return format.format(amount)
}

val SkuDetails.monthlyPrice: String?
  get() {
    // A yearly priceAmount of 59.99 gives 59.99 / 12, about 4.999, which is shown as 5.00 with two
    // fraction digits.
    return when (subscriptionPeriod) {
      "P1M" -> price
      "P1Y" -> formatCurrency(priceAmount / 12, priceCurrencyCode)
      else -> null
    }
  }

val SkuDetails.weeklyPrice: String?
  get() {
    // Counts 4 weeks per month, 12 per quarter and 52 per year; periods are matched as exact
    // strings, so P6M yields null.
    return when (subscriptionPeriod) {
      "P1M" -> formatCurrency(priceAmount / 4, priceCurrencyCode)
      "P3M" -> formatCurrency(priceAmount / 12, priceCurrencyCode)
      "P1Y" -> formatCurrency(priceAmount / 52, priceCurrencyCode)
      "P1W", "P7D" -> price
      else -> null
    }
  }

val SkuDetails.yearlyPrice: String?
  get() {
    return when (subscriptionPeriod) {
      "P1Y" -> price
      "P3M" -> formatCurrency(priceAmount * 4, priceCurrencyCode)
      "P1M" -> formatCurrency(priceAmount * 12, priceCurrencyCode)
      "P1W", "P7D" -> formatCurrency(priceAmount * 52, priceCurrencyCode)
      else -> null
    }
  }
