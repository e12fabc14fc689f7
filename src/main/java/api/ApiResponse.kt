/*
 * The envelope of every reply of the app's server: the data asked for, or an error with its code,
 * type and message.
 */
package api

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(
    val data: T? = null,
    val error: Error? = null
) {
    @Serializable
    data class Error(
        val code: Int,
        val type: String,
        val message: String
    )
}
