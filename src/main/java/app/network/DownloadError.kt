/*
 * Sorts download failures into fixed error values, each with a numeric code and a readable
 * message. fromThrowable handles exceptions and passes HTTP failures to the status mapping. Asset
 * pack codes become message text through findByCode and are placed in the two AssetPack classes,
 * both of which report errorCode 5.
 */
package app.network

import retrofit2.HttpException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

sealed class DownloadError(
        val errorCode: Int,
        val message: String
) {
    object ResourceNotAvailable : DownloadError(-100, "Resource Not Available")
    object ResourceNotFound : DownloadError(-101, "Resource Not Found")
    object InvalidRequest : DownloadError(-102, "Invalid Request")
    object DownloadCancelled : DownloadError(-103, "Download Cancelled")
    object MissingFilePath : DownloadError(-104, "Missing File Path")
    object NetworkError : DownloadError(-105, "Network Error")
    object UnknownError : DownloadError(-106, "Unknown Error")
    /**
     * Uses the exception's message, or its toString when the message is null. errorCode is always
     * -107.
     */
    class UnexpectedError(e: Throwable) : DownloadError(-107, e.message ?: e.toString())

    object NoFreeSpace : DownloadError(-400, "No Free Space on device")
    object CertificateExpired : DownloadError(-401, "Certificate expired")

    companion object {
        // Maps asset pack error codes to download errors
        private fun findByCode(code: Int): DownloadError {
            // Example: code -6 gives NetworkError, so AssetPackFailure(-6) has a message ending in
            // "Network Error". Codes not listed, such as 0, give UnknownError.
            return when (code) {
                -10 -> NoFreeSpace
                -7, -5, -1 -> ResourceNotAvailable
                -6 -> NetworkError
                -4, -2 -> ResourceNotFound
                -3 -> RequestInvalid
                -100 -> UnknownError
                else -> UnknownError
            }
        }

        private fun fromHttpStatus(code: Int): DownloadError {
            return when (code) {
                // Only 403 and 404 count as missing. Any other status, such as 500 or 401, maps to
                // NetworkError.
                403, 404 -> ResourceNotFound
                else -> NetworkError
            }
        }

        fun fromThrowable(throwable: Throwable): DownloadError {
            return when (throwable){
                is HttpException -> fromHttpStatus(throwable.code())
                is UnknownHostException -> InvalidRequest
                is SSLHandshakeException -> CertificateExpired
                else -> UnexpectedError(throwable)
            }
        }

    }

    object RequestInvalid : DownloadError(-3, "The request is invalid.")

    class AssetPackTransferFailure(errorCode: Int) : DownloadError(5, "The asset pack download or transfer has failed. ${findByCode(errorCode).message}")

    class AssetPackFailure(errorCode: Int) : DownloadError(5, "The asset pack download or transfer has failed. ${findByCode(errorCode).message}")
}
