/*
 * Downloads a file from a full URL as a streamed body, so large files are not held in memory.
 */
package app.service

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface FileService {
    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody
}
