/*
 * Walks through the SDK as a caller app would, under Robolectric. It stores the preferences the
 * SDK reads, queues two settings snapshots and prints the rows. It then sends requests through the
 * built OkHttp client to a MockWebServer, prints what the server received and what the caller got
 * back, and ends with the SDK's log lines.
 */
package sh.locus.lotr.sdk

import android.content.Context

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import okio.GzipSource
import okio.Okio

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.location.SettingsLogger
import sh.locus.lotr.sdk.logging.SdkLogger
import sh.locus.lotr.sdk.network.ApiClientFactory

/** A caller app's part; asserts nothing. Run as the README says. */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so PreferencesManager sees every value before the logger
        // runs.
        context.getSharedPreferences(PreferencesManager.NAME, Context.MODE_PRIVATE).edit()
            .putString(PreferencesManager.USER, """{"clientId":"c-1","userId":"u-7"}""")
            .putString(
                PreferencesManager.CONTEXT_PARAMS,
                """{"authKey":"key-1","userAgent":"App","deviceId":"d4","deviceIdType":"AAID"}"""
            )
            .putString(PreferencesManager.LAST_LOCATION, """{"timestamp":1765843200000}""")
            .putString(PreferencesManager.SETTINGS, """{"interval":15}""")
            .commit()
        val preferencesManager = PreferencesManager(context)
        val dao = AsyncUpdateDao(context)
        val settingsLogger = SettingsLogger(context, dao, preferencesManager, JsonParser())
        settingsLogger.logSettings()
        // The second snapshot's unsentCount includes the row queued by the first.
        settingsLogger.logSettings()
        val sql = "SELECT type, sync_key, metadata FROM ${AsyncUpdateDao.TABLE}"
        dao.readableDatabase.rawQuery(sql, null).use {
            // Each row: type, syncKey, metadata
            while (it.moveToNext()) println("queued: ${(0..2).map(it::getString)}")
        }
        dao.close()

        val server = MockWebServer()
        // The client reads the context params stored above when each call is made.
        val client = ApiClientFactory(preferencesManager).buildClient()
        val json = RequestBody.create(MediaType.parse("application/json"), """{"visitId":"v-1"}""")
        // A JSON POST and a bodyless GET, each answered by a freshly enqueued response.
        for (request in listOf(Request.Builder().post(json), Request.Builder())) {
            server.enqueue(MockResponse())
            client.newCall(request.url(server.url("/v1/visits")).build()).execute().close()
            val seen = server.takeRequest()
            // Only the POST carries a body to gunzip; the GET's body is empty.
            val body = if (seen.bodySize > 0) Okio.buffer(GzipSource(seen.body)).readUtf8() else ""
            print("server saw ${seen.requestLine}\n${seen.headers}gunzipped body: $body\n\n")
        }
        // Two 401 responses, one with errorCode 1002 and one empty, which show the differing log
        // lines.
        for (body in listOf("""{"errorCode":1002}""", "")) {
            server.enqueue(MockResponse().setResponseCode(401).setBody(body))
            client.newCall(Request.Builder().url(server.url("/v1/me")).build()).execute()
                .use { println("the caller got ${it.code()}") }
        }
        ShadowLog.getLogsForTag(SdkLogger.TAG).forEach { println("SdkLogger: ${it.msg}") }
        server.shutdown()
    }
}
