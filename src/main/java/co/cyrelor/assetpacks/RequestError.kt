/*
 * Fixed error values with codes and messages, plus a wrapper for any exception and a factory that
 * maps raw integer codes onto them.
 */
package co.cyrelor.assetpacks

sealed class RequestError(val code: Int, val message: String) {
  object ResourceNotAvailable: RequestError(-100, "Resource Not Available")
  object ResourceNotFound: RequestError(-101,"Resource Not Found")
  object InvalidRequest: RequestError(-102, "Invalid Request")
  object DownloadCancelled: RequestError(-103, "Download Cancelled")
  object MissingFilePath: RequestError(-104, "Missing File Path")
  object NetworkError: RequestError(-105, "Network Error")
  object UnknownError: RequestError(-106, "Unknown Error")
  object NoFreeSpace: RequestError(-400, "No Free Space on device")
  /**
   * Uses the exception's message, or its toString when the message is null.
   */
  class ExceptionError(e: Exception): RequestError(-107, e.message ?: e.toString())

  object CertificateExpired: RequestError(-401, "Certificate expired")

  /**
   * NetworkError, for example, becomes code -105 with message Network Error.
   */
  fun toMap() = mapOf("code" to code, "message" to message)

  companion object ErrorFactory {
    fun fromCode(code: Int?): RequestError {
      // Several raw codes collapse onto one error; null or any unlisted code, such as -8, yields
      // UnknownError.
      return when (code) {
        -1, -5, -7 -> ResourceNotAvailable
        -2, -4 -> ResourceNotFound
        -3 -> InvalidRequest
        -6 -> NetworkError
        -10 -> NoFreeSpace
        else -> UnknownError
      }
    }
  }
}
