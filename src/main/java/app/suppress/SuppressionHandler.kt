/*
 * Chooses between Throwable.addSuppressed and the SuppressionHelper base behaviour, using an SDK
 * level read once by reflection.
 */
package app.suppress

/* Uses Throwable.addSuppressed when the SDK level is unknown or at least 19 */
open class SuppressionHandler : SuppressionHelper() {

    private fun isSdkAtLeast(level: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        // Null counts as new enough, so where the level cannot be read, addSuppressed is called
        // directly.
        return null == sdkInt || sdkInt >= level
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * As an object, the lookup runs once on first access and the result is reused.
     */
    private object SdkVersion {
        /**
         * Reflection avoids a hard link to the Android class. A failure, a non-Int value, or a
         * value of zero or less all yield null.
         */
        val sdkInt: Int? = run {
            try {
                Class
                    .forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null) as? Int
            } catch (ignored: Throwable) {
                null
            }
        }?.takeIf { it > 0 }
    }
}
