/*
 * Sits in an OkHttp chain and holds back the response until its JSON carries response.purchase,
 * waiting two seconds and re-sending between attempts. The first call plus up to three re-sends
 * makes at most four requests. A response that still lacks a purchase after that is returned as it
 * is.
 */
package co.cyrelor.modules.store

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONObject

// Repeats the request up to three times until the response carries a purchase
class RetryInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val oldUrl = request.url()
        var response = chain.proceed(request)

        var tryCount = 0
        while (tryCount < 3) {
            var purchaseInfo: PurchaseInfo? = null
            if (response.isSuccessful) {
                // string() drains the body, so a body rebuilt from rawData has to be returned
                // below for anything downstream to read it.
                val rawData = response.body()?.string()
                if (rawData != null) {
                    val root = JSONObject(rawData).optJSONObject("response")
                    if (root != null) {
                        val jsonPurchase = root.optJSONObject("purchase")
                        if (jsonPurchase != null) {
                            purchaseInfo = PurchaseInfo.Factory.parse(jsonPurchase)
                        }
                    }
                }

                if (purchaseInfo != null) {
                    val contentType = response.body()?.contentType()
                            ?: MediaType.get("application/json")
                    val body = ResponseBody.create(contentType, rawData)
                    return response.newBuilder().body(body).build()
                }
            }
            // Blocks the calling thread for two seconds before each re-send.
            Thread.sleep(2000)
            // The URL is rebuilt from scheme, host, path and query. Only the method and body carry
            // over to the new request, so the original headers are not sent again.
            val newRetryUrl = HttpUrl.Builder()
                    .host(oldUrl.host())
                    .scheme(oldUrl.scheme())
                    .addPathSegments(oldUrl.pathSegments().joinToString("/"))
                    .query(oldUrl.query())
                    .build()

            val request = Request.Builder()
                    .method(request.method(), request.body())
                    .url(newRetryUrl)
                    .build()
            response = chain.proceed(request)
            tryCount += 1
        }
        // Reached with tryCount equal to 3; this last response has not been checked for a
        // purchase.
        return response
    }
}
