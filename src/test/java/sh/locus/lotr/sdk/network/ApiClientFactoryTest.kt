/*
 * Checks the OkHttp client that ApiClientFactory builds, against a MockWebServer. JSON bodies
 * should go out gzipped, with a matching Content-Length and headers taken from the stored context
 * params, while other bodies go unchanged. A missing params entry should fail the call, and 401
 * responses should reach the caller while logging differently by errorCode. send stores the params
 * before every call, so the client must read them at call time.
 */
package sh.locus.lotr.sdk.network

import android.content.Context

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import okio.GzipSource
import okio.Okio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

import sh.locus.lotr.sdk.PreferencesManager
import sh.locus.lotr.sdk.logging.SdkLogger

@RunWith(RobolectricTestRunner::class)
class ApiClientFactoryTest {

    private val context = RuntimeEnvironment.getApplication()
    private val preferences =
        context.getSharedPreferences(PreferencesManager.NAME, Context.MODE_PRIVATE).edit()
    private val server = MockWebServer()
    private val client = ApiClientFactory(PreferencesManager(context)).buildClient()
    private val params = """{"authKey":"A","userAgent":"U","deviceId":"D","deviceIdType":"T"}"""

    /** Stores the context params, sends the request and gives the response's code and body. */
    private fun send(request: Request.Builder, response: MockResponse = MockResponse()):
        Pair<Int, String?> {
        preferences.putString(PreferencesManager.CONTEXT_PARAMS, params).commit()
        server.enqueue(response)
        return client.newCall(request.url(server.url("/v1")).build()).execute()
            .use { it.code() to it.body()?.string() }
    }

    private fun post(mediaType: String, body: String) =
        Request.Builder().post(RequestBody.create(MediaType.parse(mediaType), body))

    @Test
    fun jsonPostGoesOutSignedAndGzipped() {
        send(post("application/json", "{}"))
        val seen = server.takeRequest()
        // Header values come from params, apart from two fixed SDK headers; Content-Length equals
        // the received body size, so the gzipped length is sent up front.
        assertEquals(
            listOf("A", "U", "D", "T", "1.0.15", "SAMPLE_SDK", "gzip", "${seen.bodySize}"),
            listOf("Authorization", "User-Agent", "Device-Id", "Device-Id-Type", "x-version-name",
                "x-app-type", "Content-Encoding", "Content-Length").map(seen::getHeader)
        )
        // Gunzipping gives back the original body.
        assertEquals("{}", Okio.buffer(GzipSource(seen.body)).readUtf8())
    }

    @Test
    fun otherBodiesGoAsSent() {
        send(post("text/plain", "a"))
        // An explicit Content-Encoding keeps the JSON body uncompressed.
        send(post("application/json", "{}").header("Content-Encoding", "identity"))
        for (sent in listOf(listOf("a", null), listOf("{}", "identity"))) {
            // Requests come off the server in the order they were sent.
            val seen = server.takeRequest()
            assertEquals(sent, listOf(seen.body.readUtf8(), seen.getHeader("Content-Encoding")))
        }
    }

    @Test
    fun failsWithoutContextParams() {
        // No params were stored in this test, so the call is made without them.
        val call = client.newCall(Request.Builder().url(server.url("/v1")).build())
        val error = assertThrows(RuntimeException::class.java) { call.execute() }
        assertEquals("Network params not found", error.message)
    }

    @Test
    fun unauthorizedResponsesReachCallerAndTheirOwnLogCall() {
        for (body in listOf("""{"errorCode":1002}""", """{"errorCode":1003}""", "expired")) {
            val response = MockResponse().setResponseCode(401).setBody(body)
            // Each 401 reaches the caller with its body intact.
            assertEquals(401 to body, send(Request.Builder(), response))
        }
        // Only errorCode 1002 logs the auth error; any other 401 body logs Unauthorized.
        assertEquals(
            listOf("Auth error (errorCode 1002)", "Unauthorized", "Unauthorized"),
            ShadowLog.getLogsForTag(SdkLogger.TAG).map { it.msg }
        )
    }
}
