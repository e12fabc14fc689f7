/*
 * Exposes native Android helpers to React Native JavaScript under the module name "CyrelorModule",
 * and every exported method answers through its Promise. Requests that only make sense on iOS are
 * rejected, or resolved with null. initThirdParty is the main entry point: it gathers device
 * facts, the installed-app bitmask and the scene bundle paths into one map, and it does this only
 * when the third-party gate succeeds. requestReview is fire-and-forget and works through the
 * reviewManager created with the module.
 */
package co.cyrelor.modules.cyrelor

import android.content.res.Resources
import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import app.utils.toWritableMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.amplitude.api.DeviceInfo
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.play.core.review.ReviewManagerFactory
import app.thirdparty.ThirdPartyGate

class CyrelorModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Created once per module instance and reused by every requestReview call.
     */
    private val reviewManager = ReviewManagerFactory.create(context)

    override fun getName(): String {
        return "CyrelorModule"
    }

    /**
     * Always rejects with code "1000", the same code requestIDFA uses, so the JavaScript side can
     * treat both the same way.
     */
    @ReactMethod
    fun checkIDFA(promise: Promise) {
        // Not supported on Android
        promise.reject("1000", "Not supported")
    }

    @ReactMethod
    fun getAndroidResourceIdentifier(name: String, promise: Promise) {
        // getIdentifier returns 0 when no raw resource has this name, and openRawResource(0) then
        // throws Resources.NotFoundException. The catch below logs that, tagged with the requested
        // name, rejects and returns.
        val id = context.resources.getIdentifier(name, "raw", context.packageName)
        val resource = try {
            context.resources.openRawResource(id).use {
                // The whole resource is read into memory and decoded as UTF-8.
                it.readBytes().decodeToString()
            }
        } catch (ex: Resources.NotFoundException) {
            Log.e(name, "Cannot find resource with the passed name", ex)
            promise.reject(ex)
            return
        }
        promise.resolve(resource)
    }

    @ReactMethod
    fun getIDFS(promise: Promise) {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // "idfv" is always null, and "idfa" is null whenever the client has no id. Any
            // exception thrown here goes to the catch and rejects the promise.
            val idfs = mapOf<String, String?>("idfa" to adInfo?.id, "idfv" to null).toWritableMap()
            promise.resolve(idfs)
        } catch (ex: Exception) {
            Log.e(name, "Cannot get IDFA", ex)
            promise.reject(ex)
        }
    }

    @ReactMethod
    fun getLastOpenURL(promise: Promise) {
        // Always resolves null on Android.
        promise.resolve(null)
    }

    @ReactMethod
    fun initThirdParty(promise: Promise) {
        // When the gate returns false, the promise resolves with an empty map instead of
        // rejecting, so callers get {} and not an error.
        val initResult = ThirdPartyGate.initThirdParty()
        if (initResult) {
            val deviceInfo = mapOf(
                "deviceModel" to Build.MANUFACTURER + " " + Build.MODEL,
                "systemVersion" to Build.VERSION.SDK_INT,
                "is24HourFormat" to DateFormat.is24HourFormat(context)
            )
            promise.resolve(
                mapOf(
                    "LaunchShortcutAction" to ThirdPartyGate.launchShortcutAction,
                    "deviceInfo" to deviceInfo,
                    "otherAppsBitMask" to SocialApp.getInstalledMask(context),
                    "amplitudeDeviceInfo" to getAmplitudeDeviceInfo(),
                    "bundlePath" to getBundlePath(),
                    "assetsBundles" to getAssetPaths()
                ).toWritableMap()
            )
        } else {
            promise.resolve(WritableNativeMap())
        }
    }

    @ReactMethod
    fun readLog(promise: Promise) {
        promise.resolve(LogFileReader.readLog(context))
    }

    @ReactMethod
    fun requestIDFA(promise: Promise) {
        // Not supported on Android
        promise.reject("1000", "Not supported")
    }

    @ReactMethod
    fun requestReview() {
        // No promise is involved. The flow launches only if the request succeeded and an activity
        // is still attached when it completes. Otherwise nothing happens and the caller is never
        // told.
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { res ->
            if (res.isSuccessful) {
                val reviewInfo = res.result
                val activity = currentActivity
                if (activity != null) {
                    reviewManager.launchReviewFlow(activity, reviewInfo)
                }
            }
        }
    }

    private fun getAmplitudeDeviceInfo(): Map<String, Any?> {
        // apply calls prefetch() on the new instance before any getter below is read. Only api_level and
        // platform are filled without it.
        val info = DeviceInfo(context, false).apply { prefetch() }
        return mapOf(
            "version_name" to info.versionName,
            "os_name" to info.osName,
            "os_version" to info.osVersion,
            "api_level" to Build.VERSION.SDK_INT,
            "device_brand" to info.brand,
            "device_manufacturer" to info.manufacturer,
            "device_model" to info.model,
            "carrier" to info.carrier,
            "country" to info.country,
            "language" to info.language,
            "platform" to "Android"
        )
    }

    private fun getAssetPaths(): List<String> {
        val bundlePath = getBundlePath()
        return reactApplicationContext.assets.list("scenes")
            ?.map { name -> "$bundlePath$name" } ?: emptyList()
    }

    private fun getBundlePath() = "jar:file://${context.packageResourcePath}!/assets/scenes/"
}
