/*
 * Asks a backend for the server record of a purchase token and reports it through callbacks. Both
 * public entry points build the same GET request and schedule it on the caller's Looper thread. It
 * goes through a client that retries until a purchase appears, and extractPurchase then turns the
 * body into a PurchaseInfo. verifyToken hands back whatever was found. verifyPurchase adds a
 * two-second delay and succeeds only for an active record with the same token.
 */
package co.cyrelor.modules.store

import android.os.Handler

import com.android.billingclient.api.Purchase

import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class PurchaseVerifier {
    /**
     * Shared base client; each request derives a new client from it, keeping these 60-second
     * timeouts.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build()

    private fun enqueueWithDelay(request: Request,
                                 onSuccess: (Response) -> Unit,
                                 onError: (Exception) -> Unit,
                                 delay: Long = 0L) {
        // The no-argument Handler binds to the calling thread's Looper, so callers need a Looper
        // thread. OkHttp then runs the callbacks on its own dispatcher threads, not on this one.
        Handler().postDelayed({
            try {
                // A new RetryInterceptor is added for each call, so retry counting never spans
                // requests.
                httpClient.newBuilder()
                        .addInterceptor(RetryInterceptor())
                        .build()
                        .newCall(request)
                        .enqueue(object : Callback {

                            override fun onFailure(call: Call, e: IOException) {
                                onError(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                onSuccess(response)
                            }
                        })
            } catch (ex: UnknownHostException) {
                onError(ex)
            }
        }, delay)
    }

    private fun extractPurchase(response: Response): PurchaseInfo? {
        // Reads the body once; a non-JSON body or a purchase missing required fields throws from
        // here.
        val rawData = response.body()?.string()
        if (rawData != null) {
            val root = JSONObject(rawData).optJSONObject("response")
            if (root != null) {
                val jsonPurchase = root.optJSONObject("purchase")
                if (jsonPurchase != null) {
                    return PurchaseInfo.Factory.parse(jsonPurchase)
                }
            }
        }
        return null
    }

    private fun buildVerifyRequest(token: String): Request {
        val (scheme, host) = "https://admin.example".split("://")
        val httpUrl = HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .addPathSegments("api/user/purchase")
                .addQueryParameter("purchase_token", token)
                .build()
        // No method is set, so this is a GET; addQueryParameter above percent-encodes the token.
        return Request.Builder()
                .url(httpUrl)
                .build()
    }

    fun verifyToken(token: String,
                    onSuccess: (PurchaseInfo?) -> Unit,
                    onError: (Exception) -> Unit) {

        enqueueWithDelay(buildVerifyRequest(token), { response ->
            try {
                // A null result, meaning the body held no purchase, still goes to onSuccess.
                val purchaseInfo = extractPurchase(response)
                onSuccess(purchaseInfo)
            } catch (ex: Exception) {
                onError(ex)
            }
        }, onError)
    }

    fun verifyPurchase(purchase: Purchase,
                       onSuccess: (PurchaseInfo) -> Unit,
                       onError: (Exception) -> Unit) {

        enqueueWithDelay(buildVerifyRequest(purchase.purchaseToken), { response ->
            val info = extractPurchase(response)
            when {
                // The null check comes first so the later branches can read info's fields; every
                // failure case passes the same exception instance.
                info == null -> onError(PurchaseException.NotVerifiedException.instance)
                info.purchaseToken != purchase.purchaseToken -> {
                    onError(PurchaseException.NotVerifiedException.instance)
                }
                info.isActive -> onSuccess(info)
                else -> onError(PurchaseException.NotVerifiedException.instance)
            }

        }, onError, 2000L)
    }
}
