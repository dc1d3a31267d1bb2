/*
 * Wraps bytes that were already produced, so OkHttp can send a fixed Content-Length instead of
 * streaming.
 */
package sh.locus.lotr.sdk.network

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink

/** Sends the bytes already written to [buffer], with [body]'s content type and their length. */
class BufferedRequestBody(
    private val body: RequestBody,
    private val buffer: Buffer
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength() = buffer.size()

    override fun writeTo(sink: BufferedSink) {
        // snapshot leaves the buffer intact, so writeTo can run more than once.
        sink.write(buffer.snapshot())
    }
}
