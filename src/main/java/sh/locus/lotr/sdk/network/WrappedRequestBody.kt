/*
 * Compresses another body with gzip while streaming it into the request sink.
 */
package sh.locus.lotr.sdk.network

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.GzipSink
import okio.Okio

/** Writes the gzip bytes of [body]; their length is known only once written. */
class WrappedRequestBody(private val body: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    /**
     * -1 tells OkHttp that the length is unknown.
     */
    override fun contentLength() = -1L

    override fun writeTo(sink: BufferedSink) {
        val gzipSink = Okio.buffer(GzipSink(sink))
        body.writeTo(gzipSink)
        // Closing writes the gzip trailer.
        gzipSink.close()
    }
}
