/*
 * Builds the OkHttpClient for API calls. The client has connect and read timeouts, certificate
 * pins for a single host, and one interceptor. The interceptor reads stored context params on
 * every request, adds auth and device headers, re-encodes application-typed bodies that have no
 * Content-Encoding, and logs 401 responses according to their errorCode. Each buildClient call
 * creates a new pinner, interceptor and client.
 */
package sh.locus.lotr.sdk.network

import java.io.IOException
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

import org.json.JSONObject

import sh.locus.lotr.sdk.PreferencesManager
import sh.locus.lotr.sdk.logging.SdkLogger

@Singleton
class ApiClientFactory @Inject constructor(
    private val preferencesManager: PreferencesManager
) {

    /**
     * For this host, a connection is accepted only if its certificate chain matches one of these
     * pins. Other hosts are not pinned.
     */
    private fun buildCertificatePinner() =
        CertificatePinner.Builder()
            .add("api.service.example", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
            .add("api.service.example", "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=")
            .add("api.service.example", "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=")
            .add("api.service.example", "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=")
            .add("api.service.example", "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=")
            .build()

    private fun createAuthInterceptor(preferencesManager: PreferencesManager) = object :
        Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            // With no params stored, every request fails with this exception before anything is
            // sent.
            val params = preferencesManager.getContextParams()
                ?: throw RuntimeException("Network params not found")
            val request = chain.request().newBuilder()
                .run {
                    // addHeader appends, so a header already on the request gets a second value
                    // instead of being replaced.
                    addHeader("Authorization", params.authKey)
                    addHeader("User-Agent", params.userAgent)
                    addHeader("Device-Id", params.deviceId)
                    addHeader("Device-Id-Type", params.deviceIdType)
                    addHeader("x-version-name", "1.0.15")
                    addHeader("x-app-type", "SAMPLE_SDK")
                }
                .run {
                    val originalBody: RequestBody? = chain.request().body()
                    // The body is re-encoded only when all three hold: it exists, its top-level
                    // media type is "application" (for example application/json), and the original
                    // request has no Content-Encoding header.
                    if (originalBody != null
                        && originalBody.contentType()?.type() == "application"
                        && chain.request().header("Content-Encoding") == null
                    ) {
                        // Application bodies without an encoding are sent gzip-encoded
                        this.header("Content-Encoding", "gzip")
                            .method(
                                chain.request().method(),
                                bufferBody(
                                    wrapBody(originalBody)
                                )
                            )
                    } else {
                        this
                    }
                }
                .build()
            val response = chain.proceed(request)
            // The error body is peeked here to pick the log call, so the caller can still read it.
            if (!response.isSuccessful && response.code() == 401) {
                // The whole error body is copied with no size limit. Peeking leaves the response
                // body unread for the caller.
                val body = response.peekBody(Long.MAX_VALUE).string()
                val code = body.let {
                    try {
                        // A non-JSON body or a missing errorCode yields 0, which leads to
                        // logUnauthorized.
                        JSONObject(it).getInt("errorCode")
                    } catch (e: Exception) {
                        0
                    }
                }
                // Only errorCode 1002 goes to logAuthError. Every other 401 is logged as
                // unauthorized.
                if (code == 1002) {
                    SdkLogger.logAuthError()
                } else {
                    SdkLogger.logUnauthorized()
                }
            }
            return response
        }
    }

    @Throws(IOException::class)
    private fun bufferBody(body: RequestBody): RequestBody {
        val buffer = Buffer()
        // An IOException from writing the body propagates out of intercept and fails the request.
        body.writeTo(buffer)
        return BufferedRequestBody(body, buffer)
    }

    private fun wrapBody(body: RequestBody):
        RequestBody = WrappedRequestBody(body)

    /**
     * Connect timeout is 10 seconds and read timeout is 30 seconds. The write timeout keeps
     * OkHttp's default.
     */
    fun buildClient() = OkHttpClient.Builder()
        .addInterceptor(createAuthInterceptor(preferencesManager))
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .certificatePinner(buildCertificatePinner())
        .build()
}
