/*
 * Tests how ApiEndpointConfig reads remote config candidates, probes backends and picks one, and
 * how ErrorReportService redacts and aggregates reports. A single MockWebServer serves as the
 * remote config host, the candidate backends and the probe targets; its dispatcher serves
 * remoteConfig at /node.txt only while it is non-empty, answers 503 for paths under /down, and 404
 * otherwise. The intercepting client maps the config host onto that server and refuses other
 * hosts. The error-report tests start a StandInServer as the backend through the cached preference
 * and poll the reports it receives.
 */
package com.pelrolio.anticensor.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrolio.anticensor.standin.StandInServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Error reports and the backend address.
@RunWith(RobolectricTestRunner::class)
class ErrorReportAndEndpointTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    /**
     * While empty, /node.txt gets a 404, which reads as no remote candidates.
     */
    private var remoteConfig = ""

    // The remote config host named in the code is served by MockWebServer; any other host but this
    // machine is refused, so no address named in the code is called.
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url
        // The rewrite keeps the encoded path, so a config URL on that host reaches the same path
        // on MockWebServer.
        when (url.host) {
            "app.config.example" -> chain.proceed(chain.request().newBuilder().url(server.url(url.encodedPath)).build())
            "127.0.0.1", "localhost", server.hostName -> chain.proceed(chain.request())
            else -> throw IOException("refused: $url")
        }
    }.build()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/node.txt" && remoteConfig.isNotEmpty() -> MockResponse().setBody(remoteConfig)
                // This check comes before the 503 branch: GET on /head-refused gets 200 while HEAD
                // gets 503, which shows the probe falls back to GET.
                request.path == "/head-refused" && request.method == "GET" -> MockResponse()
                request.path!!.startsWith("/down") || request.path == "/head-refused" -> MockResponse().setResponseCode(503)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * commit writes synchronously, so initialize sees the new value.
     */
    private fun setBackend(url: String) = context.getSharedPreferences("ninan_api_endpoint", Context.MODE_PRIVATE)
        .edit().putString("backend_base_url", url).commit()

    @Test
    fun remoteConfigCandidatesAreReadInOrder() {
        val configUrl = server.url("/node.txt").toString()
        // Candidates are read in the order backendBaseUrl, backendBaseUrls, endpoints,
        // api.apiBaseUrls; the trailing slash and spaces are trimmed, ftp is dropped, objects give
        // their url, and the repeated a.test is kept only once.
        remoteConfig = """{"backendBaseUrl":"https://a.test/api/v1/","backendBaseUrls":["https://b.test","ftp://x.test"],
            "endpoints":[{"url":"https://c.test"},"https://a.test/api/v1"],"api":{"apiBaseUrls":[" http://d.test/ "]}}"""
        assertEquals(listOf("https://a.test/api/v1", "https://b.test", "https://c.test", "http://d.test"),
            ApiEndpointConfig.fetchBackendBaseUrlsFrom(client, configUrl))
        // Not JSON: only the backendBaseUrl value is picked out.
        remoteConfig = """{"backendBaseUrl": "https:\/\/e.test\/api\/v1", "#broken"""
        assertEquals(listOf("https://e.test/api/v1"), ApiEndpointConfig.fetchBackendBaseUrlsFrom(client, configUrl))
        // An empty config means a 404, which gives an empty list rather than an error.
        remoteConfig = ""
        assertEquals(emptyList<String>(), ApiEndpointConfig.fetchBackendBaseUrlsFrom(client, configUrl))
    }

    @Test
    fun probeCountsAnyAnswerBelow500AndTriesGetAfterHead() {
        // /api/v1 is not routed and gets 404, which still counts as reachable after a single HEAD.
        assertTrue(ApiEndpointConfig.isBackendReachable(client, server.url("/api/v1").toString()))
        assertEquals("HEAD", server.takeRequest().method)
        // HEAD gets 503, so a GET follows and its 200 makes the backend reachable.
        assertTrue(ApiEndpointConfig.isBackendReachable(client, server.url("/head-refused").toString()))
        assertEquals(listOf("HEAD", "GET"), listOf(server.takeRequest().method, server.takeRequest().method))
        // /down answers 503 to both methods, so it is unreachable.
        assertFalse(ApiEndpointConfig.isBackendReachable(client, server.url("/down").toString()))
    }

    @Test
    fun firstReachableRemoteCandidateIsChosenAndCached() = runBlocking {
        val origin = server.url("/").toString().trimEnd('/')
        // The first candidate and the cached URL both lie under /down and fail the probe, so /a
        // wins over /b as the first reachable one.
        remoteConfig = """{"backendBaseUrls":["$origin/down/api/v1","$origin/a/api/v1","$origin/b/api/v1"]}"""
        setBackend("$origin/down-cached/api/v1")
        ApiEndpointConfig.initialize(context)
        assertEquals("$origin/a/api/v1", ApiEndpointConfig.resolveBackendBaseUrl(client))
        // The chosen URL replaces the stored one.
        assertEquals("$origin/a/api/v1", context.getSharedPreferences("ninan_api_endpoint", Context.MODE_PRIVATE)
            .getString("backend_base_url", null))
    }

    @Test
    fun unparsableRemoteValueLeavesTheCachedUrl() = runBlocking {
        val cached = server.url("/cached/api/v1").toString()
        // A value with no scheme cannot be used, so the cached URL, which answers 404 and so
        // counts as reachable, is kept.
        remoteConfig = """{"backendBaseUrl": "api.e.test/v1", "#broken"""
        setBackend(cached)
        ApiEndpointConfig.initialize(context)
        assertEquals(cached, ApiEndpointConfig.resolveBackendBaseUrl(client))
    }

    /** The stand-in as the backend, through the cached setting (the remote config answers 404). */
    private fun standIn(): StandInServer = StandInServer.start().also {
        setBackend(it.baseUrl)
        ApiEndpointConfig.initialize(context)
        // Resolves once with the cached StandInServer address before any report is made.
        runBlocking { ApiEndpointConfig.resolveBackendBaseUrl(client) }
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and locks the list while filtering because the
     * server adds to it from its own threads; returns as soon as count matching reports exist.
     */
    private fun reports(standIn: StandInServer, category: String, count: Int): List<JSONObject> {
        repeat(500) {
            val found = synchronized(standIn.errorReports) { standIn.errorReports.filter { it.optString("category") == category } }
            if (found.size >= count) return found
            Thread.sleep(10)
        }
        throw AssertionError("fewer than $count reports of $category")
    }

    @Test
    fun nonFatalReportReachesBackendWithSecretsRedacted() {
        val standIn = standIn()
        try {
            // Secrets sit in the exception message (a Bearer token and token=), under context keys
            // authToken and a nested privateKey, and inside a value as "password: hunter2".
            ErrorReportService.reportNonFatal(
                IllegalStateException("refused Bearer eyJhbGciOi.x9 with token=abc123"),
                "redaction_test",
                mapOf("authToken" to "abc123", "node" to mapOf("name" to "hk", "privateKey" to "pk-1"), "note" to "password: hunter2"),
            )
            val report = reports(standIn, "redaction_test", 1).single()
            // No secret value may appear anywhere in the report.
            listOf("eyJhbGciOi", "abc123", "pk-1", "hunter2").forEach { assertFalse(it, report.toString().contains(it)) }
            assertEquals("java.lang.IllegalStateException: refused Bearer [REDACTED] with token=[REDACTED]", report.getString("message"))
            assertFalse(report.getBoolean("isFatal"))
            val ctx = report.getJSONObject("context")
            assertEquals("[REDACTED]", ctx.getString("authToken"))
            assertEquals("hk", ctx.getJSONObject("node").getString("name"))
            assertEquals("[REDACTED]", ctx.getJSONObject("node").getString("privateKey"))
            // Inside a free-text value, "password: x" is rewritten as password=[REDACTED], while
            // non-secret keys such as name stay intact.
            assertEquals("password=[REDACTED]", ctx.getString("note"))
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun aggregatedReportsAreHeldBackWithinTheWindowAndCounted() {
        val standIn = standIn()
        try {
            // Within the default window the first report goes out with suppressedCount 0 and the
            // next two are held back.
            repeat(3) { ErrorReportService.reportAggregatedNonFatal(IOException("timeout"), "aggregate_test", "timeout") }
            // Once the window has passed, the next one goes out with the count of those held back.
            ErrorReportService.reportAggregatedNonFatal(IOException("timeout"), "aggregate_test", "timeout", windowMillis = 0)
            val sent = reports(standIn, "aggregate_test", 2).map { it.getJSONObject("context") }
            // Sorted because the two reports may arrive in either order.
            assertEquals(listOf(0, 2), sent.map { it.getInt("suppressedCount") }.sorted())
            assertEquals(listOf("timeout", "timeout"), sent.map { it.getString("errorFamily") })
        } finally {
            standIn.stop()
        }
    }
}
