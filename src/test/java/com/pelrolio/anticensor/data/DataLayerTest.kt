/*
 * Checks the data layer against MockWebServer responses queued in order: endpoint resolution from
 * the cached backend setting, envelope parsing in AntiCensorRepository, the sing-box config built
 * by RuntimeConfigPreparer, and SessionStore persistence. Before each test the cached backend
 * preference is pointed at the server and ApiEndpointConfig is initialized afterwards, so
 * repository calls made with no address of their own reach the server. The config and session
 * tests make no requests.
 */
package com.pelrolio.anticensor.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrolio.anticensor.model.AntiCensorConfig
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.model.UdpFallback
import com.pelrolio.anticensor.model.UserProfile
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @Before
    fun pointAtServer() {
        server.start()
        context.getSharedPreferences("ninan_api_endpoint", Context.MODE_PRIVATE).edit()
            .putString("backend_base_url", server.url("/api/v1").toString()).commit()
        // Runs after the preference is written so that it sees the server's address.
        ApiEndpointConfig.initialize(context)
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun cachedBackendSettingIsUsedAndSuccessEnvelopeIsRead() = runBlocking {
        // Both sides are trimmed so a trailing slash on either one does not fail the comparison.
        assertEquals(server.url("/api/v1").toString().trimEnd('/'),
            ApiEndpointConfig.resolveBackendBaseUrl(OkHttpClient()).trimEnd('/'))
        // MockWebServer hands out queued responses one per request in order, so this one answers
        // the next call.
        server.enqueue(MockResponse().setBody(
            """{"success":true,"data":{"pointsPerDay":10,"minDays":3,"maxDays":90}}"""))
        val settings = AntiCensorRepository().getPurchaseSettings()
        assertEquals(10, settings.pointsPerDay)
        assertEquals(3, settings.minDays)
        // The repository appends its path to the resolved base, giving the full /api/v1/... path.
        assertEquals("/api/v1/anti-censor/purchase-settings", server.takeRequest().path)
    }

    @Test
    fun errorEnvelopeBecomesApiRequestException() = runBlocking {
        // A 401 with an error envelope: statusCode, errorCode from error.code, and serverMessage
        // from message are all expected on the exception.
        server.enqueue(MockResponse().setResponseCode(401).setBody(
            """{"success":false,"message":"bad password","error":{"code":"INVALID_CREDENTIALS"}}"""))
        try {
            AntiCensorRepository().loginWithPassword("alice", "wrong")
            fail("login should fail")
        } catch (error: ApiRequestException) {
            assertEquals(401, error.statusCode)
            assertEquals("INVALID_CREDENTIALS", error.errorCode)
            assertEquals("bad password", error.serverMessage)
        }
        // HTTP 200 whose envelope says success false still throws, but with no status code.
        server.enqueue(MockResponse().setBody("""{"success":false,"message":"closed"}"""))
        try {
            AntiCensorRepository().getPurchaseSettings()
            fail("a failed envelope should throw")
        } catch (error: ApiRequestException) {
            assertNull(error.statusCode)
            assertEquals("closed", error.serverMessage)
        }
    }

    @Test
    fun singBoxConfigGroupsTcpAndUdpUnderProxy() {
        // A reality TCP node with a UDP fallback, so both kinds of outbound are built.
        val config = AntiCensorConfig(
            sessionId = "s1", server = "node.test", port = 443, uuid = "u", flow = "", security = "reality",
            sni = "", publicKey = "pk", shortId = "", fingerprint = "", remark = "n", configVersion = 1,
            fallback = UdpFallback("node.test", 8443, "pw", "obfs", ""),
        )
        val json = JSONObject(RuntimeConfigPreparer(context).prepare(config, TrafficMode.GLOBAL, preferUdp = true).singBoxConfigJson)
        val outbounds = json.getJSONArray("outbounds")
        val tags = (0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("tag") }
        assertTrue(tags.containsAll(listOf("proxy-tcp", "proxy-udp", "proxy")))
        val group = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.first { it.getString("tag") == "proxy" }
        assertEquals("selector", group.getString("type"))
        // With preferUdp true, the proxy selector is expected to default to the UDP outbound.
        assertEquals("proxy-udp", group.getString("default"))
        // With sni empty, the first outbound's TLS server_name is expected to be the node host.
        assertEquals("node.test", outbounds.getJSONObject(0).getJSONObject("tls").getString("server_name"))
        assertEquals("proxy", json.getJSONObject("route").getString("final"))
        // Global sends all but DNS to the proxy; overseas-only sends China's sites and addresses direct.
        assertEquals(1, json.getJSONObject("route").getJSONArray("rules").length())
        val overseas = JSONObject(RuntimeConfigPreparer(context).prepare(config, TrafficMode.OVERSEAS_ONLY).singBoxConfigJson)
            .getJSONObject("route")
        // In overseas-only mode the second route rule sends the geoip-cn and geosite-cn rule sets
        // to direct.
        val direct = overseas.getJSONArray("rules").getJSONObject(1)
        assertEquals("direct", direct.getString("outbound"))
        assertEquals("""["geoip-cn","geosite-cn"]""", direct.getJSONArray("rule_set").toString())
        val ruleSets = overseas.getJSONArray("rule_set")
        assertEquals(listOf("geoip-cn", "geosite-cn"), (0 until ruleSets.length()).map { ruleSets.getJSONObject(it).getString("tag") })
        try {
            // Port 0 must be rejected with IllegalArgumentException; the empty catch is the
            // passing case.
            RuntimeConfigPreparer(context).prepare(config.copy(port = 0), TrafficMode.GLOBAL)
            fail("port 0 must be refused")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun sessionIsSavedRestoredAndCleared() {
        val user = UserProfile("7", "alice", "Alice", "a@example.test", 12)
        // A second SessionStore instance reads the session back, so it is persisted rather than
        // held by one instance.
        SessionStore(context).saveSession("tok", user)
        val restored = SessionStore(context)
        assertEquals("tok", restored.loadToken())
        assertEquals(user, restored.loadUser())
        restored.clearSession()
        // After clearing, even a new instance finds no token.
        assertNull(SessionStore(context).loadToken())
    }
}
