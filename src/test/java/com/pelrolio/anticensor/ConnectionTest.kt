package com.pelrolio.anticensor

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AntiCensorStatus
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.model.UserProfile
import com.pelrolio.anticensor.service.AntiCensorVpnService
import com.pelrolio.anticensor.ui.tutorial.Strings
import java.time.Duration
import java.time.Instant
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp", shadows = [ConnectionTest.TunBuilder::class])
class ConnectionTest : StandInAppTest() {
    /**
     * The host's part of the VPN builder (test code only): the JVM's InetAddress lacks the numeric parser that
     * Android's builder uses for addresses given as text, and the host has no TUN device to hand back.
     */
    @Implements(VpnService.Builder::class)
    class TunBuilder {
        @RealObject
        private lateinit var builder: VpnService.Builder

        @Implementation
        fun addAddress(address: String, prefixLength: Int) = builder

        @Implementation
        fun addRoute(address: String, prefixLength: Int) = builder

        @Implementation
        fun addDnsServer(address: String) = builder

        @Implementation
        fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
    }

    /** alice, stored as logged in, on the main screen with its start-up dialogs closed. */
    private fun loggedIn(active: Boolean) = run {
        val session = register()
        server.setUser("alice", active = active)
        SessionStore(app).saveSession(session.token, session.user)
        launch().also { (_, vm) ->
            settle { vm.uiState.nodes.isNotEmpty() && !vm.uiState.isBusy }
            compose.onNodeWithText("稍后").performClick()
            compose.onNodeWithText(Strings.MULTI_HOP_WELCOME_DISMISS).performClick()
        }
    }

    /** Taps the connect button; the system's VPN consent answers with resultCode. */
    private fun connect(activity: Activity, resultCode: Int) {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        compose.onNode(hasText("连接") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, resultCode, null)
    }

    @Test
    fun connectIsRefusedWithoutConsentOrActiveSubscription() {
        val (controller, vm) = loggedIn(active = false)
        connect(controller.get(), Activity.RESULT_CANCELED)
        assertEquals("未授予 VPN 权限，无法连接。", vm.uiState.errorMessage)

        connect(controller.get(), Activity.RESULT_OK)
        settle { !vm.uiState.isBusy }
        compose.onNodeWithText("订阅未生效，请先购买套餐。").assertIsDisplayed()
        assertEquals(ConnectionStage.IDLE, vm.uiState.connectionStage)
        // Nothing reached the server: no device was registered, no session made, no VPN started.
        assertNull(DeviceKeyStore(app).loadDeviceId())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun connectStartsTheVpnServiceAndDisconnectStopsIt() {
        val (controller, vm) = loggedIn(active = true)
        // A node without a UDP fallback: the stand-in core reports no delays, so a fallback group is never verified.
        // The window is tall enough to show the node list.
        compose.onNodeWithText("东京 01", useUnmergedTree = true).performClick()
        connect(controller.get(), Activity.RESULT_OK)
        settle { !vm.uiState.isBusy }
        assertTrue(vm.uiState.config!!.sessionId.startsWith("session-"))
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AntiCensorVpnService::class.java, start).create().startCommand(0, 1)
        settle { vm.uiState.connectionStage == ConnectionStage.CONNECTED }
        assertTrue(AntiCensorVpnService.diagnosticLogSnapshot().any { "Android TUN established" in it })
        compose.onNodeWithText("已连接").assertIsDisplayed()

        compose.onNodeWithText("断开连接").performClick()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The service's disconnected broadcast drops the session from the state.
        settle { shadowOf(service.get()).isStoppedBySelf && vm.uiState.config == null }
        compose.onNodeWithText("未连接").assertIsDisplayed()
    }

    @Test
    fun aNewerStartOutlivesAnEarlierOneThatTimesOut() {
        fun config(proxy: String) = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"]}],"outbounds":[$proxy]}"""
        ShadowVpnService.setPrepareResult(null)
        // The first start waits for its UDP fallback group, which the stand-in core never verifies.
        AntiCensorVpnService.connect(app, "s1", "香港 01", "a.test", 443,
            config("""{"type":"urltest","tag":"proxy","outbounds":["proxy-tcp","proxy-udp"]}"""))
        val service = Robolectric.buildService(AntiCensorVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        Thread.sleep(1_000)
        AntiCensorVpnService.connect(app, "s2", "东京 01", "b.test", 443, config("""{"type":"vless","tag":"proxy"}"""))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Once the first start's 40-s wait is over, the second one's connection is still up.
        while (Thread.getAllStackTraces().keys.any { it.name == "NinanSingBoxRuntime" }) Thread.sleep(200)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun stateBroadcastsReachTheScreenAndTransportNoticeIsDismissed() {
        val (_, vm) = loggedIn(active = false)
        fun broadcast(state: String, transport: String) = app.sendBroadcast(
            Intent(AntiCensorVpnService.ACTION_STATE).setPackage(app.packageName)
                .putExtra(AntiCensorVpnService.EXTRA_STATE, state)
                .putExtra(AntiCensorVpnService.EXTRA_MESSAGE, "已连接 东京 01")
                .putExtra(AntiCensorVpnService.EXTRA_TRANSPORT, transport),
        )
        broadcast("connected", "tcp")
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("已连接").assertIsDisplayed()
        assertNull(vm.uiState.transportNotice)

        // The service's switch to the UDP fallback.
        broadcast("connected", "udp")
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("通道中断了，这一次连接已自动切换到其他协议").assertIsDisplayed()
        compose.onNodeWithText("知道了").performClick()
        assertNull(vm.uiState.transportNotice)
        assertEquals("udp", vm.uiState.activeTransport)
    }

    @Test
    fun heartbeatRenewsTheSessionAndStopsWhenTheServerEndsIt() {
        // Session expiry, 404 and 401 are the server's to give: a scripted backend plays them.
        val backend = MockWebServer()
        fun session(id: String, seconds: Long) = """{"":"$id","expiresAt":"${Instant.now().plusSeconds(seconds)}",
            |"renewAfterSeconds":300,"connectionToken":"t-$id","nodeAuthorizeUrl":"${backend.url("/node/authorize")}",
            |"uuid":"u","node":{"server":"127.0.0.1","port":443,"publicKey":"pk"}}""".trimMargin()
        var created = 0
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val data = when {
                    path.endsWith("/connect-sessions") -> session("s${++created}", 200)
                    path.endsWith("/s1/renew") -> session("r1", 7200)
                    path.endsWith("/r1/heartbeat") -> return MockResponse().setResponseCode(404)
                    path.endsWith("/s2/heartbeat") -> return MockResponse().setResponseCode(401)
                    path.endsWith("/heartbeat") || path == "/node/authorize" -> "{}"
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody("""{"success":true,"data":$data}""")
            }
        }
        pointAt(backend.url("/api/v1").toString())
        DeviceKeyStore(app).saveDeviceId("device-1")
        val vm = ViewModelProvider.AndroidViewModelFactory(app).create(MainViewModel::class.java)
        settle { !vm.uiState.isCheckingUpdate }
        SessionStore(app).saveSession("tok", UserProfile("1", "alice", "Alice", "alice@example.com", 0))
        vm.uiState = vm.uiState.copy(antiCensorToken = "tok", status = AntiCensorStatus(true, null, 30, null, null, null, 1))
        fun beat() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))

        vm.connectAfterVpnGrant(app)
        settle { vm.uiState.config?.sessionId == "s1" }
        // 200 s left is within renewAfterSeconds: the first beat renews.
        beat()
        settle { vm.uiState.config?.sessionId == "r1" }
        beat()
        settle { vm.uiState.errorMessage == "连接会话已失效，请重新连接。" }
        assertEquals(ConnectionStage.IDLE, vm.uiState.connectionStage)
        assertEquals("tok", vm.uiState.antiCensorToken)
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.last().action!!.endsWith("DISCONNECT"))

        vm.connectAfterVpnGrant(app)
        settle { vm.uiState.config?.sessionId == "s2" }
        beat()
        settle { vm.uiState.errorMessage == "登录状态已失效，请重新登录后连接。" }
        assertNull(vm.uiState.antiCensorToken)
        assertNull(SessionStore(app).loadToken())
        backend.shutdown()
    }
}
