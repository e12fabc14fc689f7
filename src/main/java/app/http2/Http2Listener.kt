/*
 * Receives HTTP/2 stream events, each keyed by stream id: the headers of an incoming request,
 * response headers and data that carry a flag for the stream's last frame, and a reset with its
 * error code. NO_OP is a shared implementation that does nothing with these events.
 */
package app.http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

interface Http2Listener {
    
    fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean
    
    fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean
    
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean
    
    fun onReset(streamId: Int, errorCode: ErrorCode)
    
    companion object {
        
        // Returns true from every Boolean callback and does nothing on reset; the one static
        // instance is exposed as a Java field.
        @JvmField
        val NO_OP: Http2Listener = object : Http2Listener {
            
            override fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean {
                return true
            }
            
            override fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean {
                return true
            }
            
            // Discards the incoming data so the stream can continue.
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
                source.skip(byteCount.toLong())
                return true
            }
            
            override fun onReset(streamId: Int, errorCode: ErrorCode) {
            
            }
            
        }
        
    }
    
}
