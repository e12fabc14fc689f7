/*
 * Derives per-month, per-week and per-year price strings from a subscription's billing period,
 * using the introductory amount when one exists. Micro amounts become currency units and are
 * reformatted in the default locale with the product's currency.
 */
package app.utils

import com.android.billingclient.api.SkuDetails

import java.text.NumberFormat
import java.util.Currency

/**
 * Currency.getInstance throws for an unrecognised currency code.
 */
private fun formatCurrency(value: Double, currencyCode: String, maxFractionDigits: Int = 2) =
    NumberFormat.getCurrencyInstance()
      .apply {
        maximumFractionDigits = maxFractionDigits
        currency = Currency.getInstance(currencyCode)
      }
      .format(value)

fun SkuDetails.getIntroductoryPriceAmount() = introductoryPriceAmountMicros.toDouble() / 1_000_000

/**
 * Inside with, this is whether an introductory price exists. For example, a P1Y amount of 59.99
 * gives 59.99 / 12 ≈ 4.9992, which formats as $5.00 in a US locale. A period matching the target,
 * or an unknown period, returns the regular price string unchanged.
 */
fun SkuDetails.getLocalizedMonthlyPrice() = with(introductoryPrice.isNotEmpty()) {
  val amount = if (this) getIntroductoryPriceAmount() else getPriceAmount()

  when(subscriptionPeriod) {
    "P1M" -> price
    "P3M" -> formatCurrency(amount / 3, priceCurrencyCode)
    "P1Y" -> formatCurrency(amount / 12, priceCurrencyCode)
    else -> price
  }
}

fun SkuDetails.getPriceAmount() = priceAmountMicros.toDouble() / 1_000_000

fun SkuDetails.getLocalizedWeeklyPrice() = with(introductoryPrice.isNotEmpty()) {
  val amount = if (this) getIntroductoryPriceAmount() else getPriceAmount()

  when(subscriptionPeriod) {
    "P7D", "P1W" -> price
    "P1M" -> formatCurrency(amount / 4, priceCurrencyCode)
    "P3M" -> formatCurrency(amount / 12, priceCurrencyCode)
    "P1Y" -> formatCurrency(amount / 52, priceCurrencyCode)
    else -> price
  }
}

fun SkuDetails.getLocalizedYearlyPrice() = with(introductoryPrice.isNotEmpty()) {
  val amount = if (this) getIntroductoryPriceAmount() else getPriceAmount()

  when(subscriptionPeriod) {
    "P7D", "P1W" -> formatCurrency(amount * 52, priceCurrencyCode)
    "P1M" -> formatCurrency(amount * 12, priceCurrencyCode)
    "P3M" -> formatCurrency(amount * 4, priceCurrencyCode)
    "P1Y" -> price
    else -> price
  }
}
