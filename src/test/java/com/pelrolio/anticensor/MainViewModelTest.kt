/*
 * Drives MainViewModel under Robolectric against a MockWebServer whose dispatcher answers each API
 * path with a canned success envelope and records the method and path of every request. Before
 * each view model is built, the stored backend address preference is pointed at the server, so the
 * view model's start-up calls reach it. Tests feed input through the view model's update methods,
 * call one action, then idle the main looper until uiState takes the expected shape. They assert
 * on uiState, on the session SessionStore saved and on the recorded paths. Setting tokenRejected
 * turns every authorized request into a 401.
 */
package com.pelrolio.anticensor

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AuthField
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.UserProfile
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * The dispatcher runs on MockWebServer's own threads while the test thread reads this list, so
     * it is a copy-on-write list.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * When true, any request that carries an Authorization header gets a 401 error envelope;
     * requests without one still get their normal answer.
     */
    private var tokenRejected = false
    private lateinit var vm: MainViewModel

    /**
     * Login and /users/me report 5 points and register reports 0; the 5 is what makes buying 30
     * days fail below.
     */
    private fun user(points: Int) =
        """{"username":"alice","nickname":"Alice","email":"a@example.com","points":$points}"""

    private fun answer(request: RecordedRequest): MockResponse {
        // The query string and the base path are both dropped, so "/api/v1/users/me?x=1" becomes
        // "/users/me", which matches the keys of the when below.
        val path = request.path.orEmpty().substringBefore('?').removePrefix("/api/v1")
        paths += "${request.method} $path"
        if (tokenRejected && request.getHeader("Authorization") != null) {
            return MockResponse().setResponseCode(401).setBody("""{"success":false,"message":"expired"}""")
        }
        // Branches that end in an early return skip the success wrapping at the end; only a login
        // whose JSON body has password "secret" gets a token.
        val data = when (path) {
            "/auth/login" -> if (JSONObject(request.body.readUtf8()).optString("password") == "secret") {
                """{"token":"tok-1","user":${user(5)}}"""
            } else {
                return MockResponse().setResponseCode(401).setBody("""{"success":false,"message":"bad"}""")
            }
            "/auth/register" -> """{"token":"tok-2","user":${user(0)}}"""
            "/users/me" -> user(5)
            "/anti-censor/me/status" -> """{"isActive":false,"remainingDays":0}"""
            "/anti-censor/purchase-settings" -> """{"pointsPerDay":10,"minDays":1,"maxDays":365}"""
            "/anti-censor/me/nodes" -> """[{"name":"Tokyo","region":"JP","port":443}]"""
            "/anti-censor/plans", "/anti-censor/me/routes" -> "[]"
            "/anti-censor/me/invite" -> """{"enabled":true,"code":"ABCD2345"}"""
            "/app-updates/ninan-anticensor-android/check" -> """{"manifest":{"versionName":"1.1.4","buildNumber":14}}"""
            "/auth/send-verification-code", "/anti-censor/me/hardware-sighting" -> "{}"
            else -> return MockResponse().setResponseCode(404).setBody("""{"success":false,"message":"none"}""")
        }
        // Every known path shares the envelope {"success":true,"data":...}, which the repository
        // unwraps.
        return MockResponse().setBody("""{"success":true,"data":$data}""")
    }

    @Before
    fun startServer() {
        // The dispatcher is set before start so every request, including those the view model
        // makes at construction, goes through answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
        app.getSharedPreferences("ninan_api_endpoint", Context.MODE_PRIVATE).edit()
            .putString("backend_base_url", server.url("/api/v1").toString()).commit()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Saved before start() so the view model restores this session at construction; the user's 5
     * points are what the purchase guard compares against.
     */
    private fun storedSession() = SessionStore(app).saveSession("tok-1", UserProfile("", "alice", "Alice", "a@example.com", 5))

    /** Creates the view model the way the activity's factory does, then lets the start-up work finish. */
    private fun start() {
        vm = ViewModelProvider.AndroidViewModelFactory(app).create(MainViewModel::class.java)
        waitFor { !vm.uiState.isCheckingUpdate && !vm.uiState.isBusy }
    }

    /**
     * Each round runs all queued main-looper work, so results posted back from the network reach
     * uiState, then sleeps 10 ms to give the server threads time; 1,000 rounds allow about 10 s
     * before failing with the busy flag and error.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("not reached, busy=${vm.uiState.isBusy} error=${vm.uiState.errorMessage}")
    }

    @Test
    fun passwordLoginSetsTokenAndLoadsDashboard() {
        start()
        vm.updateUsername("alice")
        vm.updatePassword("secret")
        vm.loginWithPassword()
        // Login is followed by the dashboard load, so the test waits for both the token and a
        // cleared busy flag before reading nodes and settings.
        waitFor { vm.uiState.antiCensorToken == "tok-1" && !vm.uiState.isBusy }
        // Tokyo comes from /anti-censor/me/nodes and pointsPerDay 10 from
        // /anti-censor/purchase-settings, which shows the dashboard calls ran after login.
        assertEquals("Tokyo", vm.uiState.nodes.single().name)
        assertEquals(10, vm.uiState.purchaseSettings.pointsPerDay)
        assertEquals("登录成功。", vm.uiState.statusMessage)
        // A new SessionStore reads the token back, so the login was persisted as well as held in
        // uiState.
        assertEquals("tok-1", SessionStore(app).loadToken())
    }

    @Test
    fun blankLoginFieldsGiveFieldErrors() {
        start()
        // No waitFor: with empty fields the check is expected to finish synchronously, first on
        // the account field, then on the password field once a username is set.
        vm.loginWithPassword()
        assertEquals(AuthField.ACCOUNT, vm.uiState.authError?.field)
        vm.updateUsername("alice")
        vm.loginWithPassword()
        assertEquals(AuthField.PASSWORD, vm.uiState.authError?.field)
        // Neither failed attempt may reach the server.
        assertFalse(paths.any { it.endsWith("/auth/login") })
    }

    @Test
    fun sendCodeStartsCountdown() {
        start()
        vm.updateRegisterEmail("new@example.com")
        vm.sendRegisterCode()
        // The countdown starts at 60 once the code request succeeds.
        waitFor { vm.uiState.verificationCountdown == 60 }
        // Moving the looper clock forward one second runs a single countdown tick, 60 to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(59, vm.uiState.verificationCountdown)
        assertEquals("POST /auth/send-verification-code", paths.last())
    }

    @Test
    fun registerLogsIn() {
        start()
        vm.updateRegisterUsername("bob")
        vm.updateRegisterNickname("Bob")
        vm.updateRegisterEmail("bob@example.com")
        vm.updateRegisterCode("123456")
        vm.updateRegisterPassword("password1")
        vm.registerAccount()
        // Register answers with tok-2, so the wait ends only once that session is in place.
        waitFor { vm.uiState.antiCensorToken == "tok-2" && !vm.uiState.isBusy }
        // After registering, the form is expected to switch back to login mode and clear the typed
        // password.
        assertEquals(AuthMode.LOGIN, vm.uiState.authMode)
        assertEquals("", vm.uiState.registerPassword)
    }

    @Test
    fun restoreAtStartLoadsDashboard() {
        storedSession()
        start()
        assertEquals("tok-1", vm.uiState.antiCensorToken)
        // Restoring at start must also end the bootstrapping phase and load the dashboard.
        assertFalse(vm.uiState.isBootstrapping)
        assertEquals("Tokyo", vm.uiState.nodes.single().name)
    }

    @Test
    fun logoutClearsSession() {
        storedSession()
        start()
        // Logout is expected to clear both the in-memory token and the stored one without any
        // waiting.
        vm.logout()
        assertNull(vm.uiState.antiCensorToken)
        assertNull(SessionStore(app).loadToken())
        assertEquals("已退出登录。", vm.uiState.statusMessage)
    }

    @Test
    fun buyDaysRefusesTooSmallBalance() {
        storedSession()
        start()
        // At 10 points per day, 30 days costs 30 × 10 = 300 points, more than the user's 5, so the
        // purchase is refused locally with a message naming 300.
        vm.updatePurchaseDaysInput("30")
        vm.purchaseDays()
        assertEquals("积分不足，需要 300 积分。", vm.uiState.errorMessage)
        // No purchase request may be sent once the balance check fails.
        assertFalse(paths.any { it.endsWith("/purchase-days") })
    }

    @Test
    fun unauthorizedDashboardLoadLogsOut() {
        // Set before start, so the restored session's dashboard calls are the ones rejected with
        // 401.
        tokenRejected = true
        storedSession()
        start()
        // A 401 on the dashboard load is expected to drop the session both in memory and in
        // storage and to set an error message.
        assertNull(vm.uiState.antiCensorToken)
        assertNull(SessionStore(app).loadToken())
        assertEquals("登录状态已失效，请重新登录。", vm.uiState.errorMessage)
    }
}
