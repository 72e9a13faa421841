package com.pelrolio.anticensor

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.ApiEndpointConfig
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.standin.StandInServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app as its user starts it: MainActivity on the stand-in backend, which offers version 1.1.5. */
@Config(qualifiers = "w411dp-h891dp")
abstract class StandInAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val server = StandInServer.start()
    private var shown: ActivityController<MainActivity>? = null

    @Before
    fun pointAtStandIn() {
        // The activity's view model factory keeps the first Application it was given in a static field, and
        // Robolectric makes a new Application for every test (robolectric/robolectric#6251).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        FakeAndroidKeyStore.install()
        pointAt(server.baseUrl)
    }

    @After
    fun stop() {
        shown?.pause()?.stop()?.destroy()
        server.stop()
    }

    protected fun pointAt(baseUrl: String) {
        app.getSharedPreferences("ninan_api_endpoint", Context.MODE_PRIVATE).edit()
            .putString("backend_base_url", baseUrl).commit()
        ApiEndpointConfig.initialize(app)
    }

    /** Registers alice on the stand-in, as the app's own register call does; returns her session. */
    protected fun register() = runBlocking {
        AntiCensorRepository().sendVerificationCode("alice@example.com")
        AntiCensorRepository().register("alice", "Alice", "alice@example.com", "password1", server.lastVerificationCode!!)
    }

    /** Starts MainActivity (closing the one shown before) and lets its start-up work finish. */
    protected fun launch(intent: Intent = Intent(app, MainActivity::class.java)): Pair<ActivityController<MainActivity>, MainViewModel> {
        shown?.pause()?.stop()?.destroy()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { shown = it }
        val vm = ViewModelProvider(controller.get())[MainViewModel::class.java]
        settle { !vm.uiState.isCheckingUpdate && !vm.uiState.isBusy }
        // The login blocks appear one after another after short delays.
        compose.mainClock.advanceTimeBy(1_000)
        return controller to vm
    }

    /**
     * Runs the main looper until condition holds. Compose's own applier of state changes runs on a dispatcher made
     * in the first test of the run and is not served in later ones, so changes are sent here as it would.
     */
    protected fun settle(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            Snapshot.sendApplyNotifications()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("not reached")
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StandInAppTest() {
    @Test
    fun startShowsLoginOrTheStoredSessionsMainScreen() {
        val session = register()
        val (_, login) = launch()
        compose.onNodeWithText("一键登录").assertIsDisplayed()
        compose.onNodeWithContentDescription("菜单").assertDoesNotExist()
        // A refused password is told by the field that still holds the typed account.
        compose.onNodeWithText("稍后").performClick()
        compose.onNodeWithText("用户名或邮箱").performTextInput("alice")
        compose.onNodeWithText("密码").performTextInput("wrong")
        compose.onNode(hasText("登录") and !isSelectable()).performClick()
        settle { login.uiState.authError != null }
        compose.onNodeWithText("账号已被禁用").assertIsDisplayed()

        SessionStore(app).saveSession(session.token, session.user)
        val (_, vm) = launch()
        settle { vm.uiState.nodes.isNotEmpty() }
        compose.onNodeWithText("一键登录").assertDoesNotExist()
        compose.onNodeWithContentDescription("菜单").assertIsDisplayed()
        assertEquals("alice", vm.uiState.user?.username)
        // The same message from the next task shows again.
        compose.onNodeWithText("稍后").performClick()
        compose.onNodeWithText("刷新").performClick()
        compose.mainClock.advanceTimeByFrame()
        settle { !vm.uiState.isBusy }
        compose.onNodeWithText("已刷新。").assertIsDisplayed()
    }

    @Test
    fun quickLoginCallbackIsExchangedOnlyWithItsOwnState() {
        register()
        val (controller, vm) = launch()
        compose.onNodeWithText("稍后").performClick()
        compose.onNodeWithText("一键登录").performClick()
        val authorize = shadowOf(app).nextStartedActivity.data!!
        assertEquals("/authorize", authorize.path)
        val code = server.ssoCode("alice", authorize.getQueryParameter("codeChallenge")!!)
        fun callback(state: String) =
            Intent(Intent.ACTION_VIEW, Uri.parse("exampleclient://auth/callback?code=$code&state=$state"))

        controller.newIntent(callback("forged"))
        compose.onNodeWithText("快速登录失败，请重试。").assertIsDisplayed()
        assertNull(vm.uiState.antiCensorToken)

        // The same code is still good: the forged callback never reached the server.
        controller.newIntent(callback(authorize.getQueryParameter("state")!!))
        settle { vm.uiState.antiCensorToken != null && !vm.uiState.isBusy }
        compose.onNodeWithContentDescription("菜单").assertIsDisplayed()
        assertEquals("alice", SessionStore(app).loadUser()?.username)
    }

    @Test
    fun updateDialogOpensPageDownloadsAndInstalls() {
        val (_, vm) = launch()
        compose.onNodeWithText("发现新版本 1.1.5").assertIsDisplayed()
        compose.onNodeWithText("修复连接问题").assertIsDisplayed()

        compose.onNodeWithText("打开下载页").performClick()
        assertEquals("${server.origin}/downloads/ninan-anticensor-1.1.5.apk", shadowOf(app).nextStartedActivity.dataString)

        // Without the unknown-sources permission the app's settings page opens instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        compose.onNodeWithText("下载并安装").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("下载并安装").performClick()
        settle { vm.uiState.isDownloadingUpdate }
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals(Uri.parse("${server.origin}/downloads/ninan-anticensor-1.1.5.apk"), shadowOf(request).uri)
        // The host's DownloadManager fetches nothing: the download is reported finished here.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("已拉起安装程序。", vm.uiState.statusMessage)
        compose.onNodeWithText("发现新版本 1.1.5").assertDoesNotExist()
    }

    @Test
    fun updateIsDismissedUnlessForced() {
        launch()
        compose.onNodeWithText("稍后").performClick()
        compose.onNodeWithText("发现新版本 1.1.5").assertDoesNotExist()

        // A manifest whose minimum supported build is above this app's 14.
        val backend = MockWebServer()
        backend.enqueue(MockResponse().setBody(
            """{"success":true,"data":{"manifest":{"versionName":"1.2.0","buildNumber":20,
              |"downloadUrl":"${backend.url("/a.apk")}","minSupportedBuildNumber":15}}}""".trimMargin()))
        pointAt(backend.url("/api/v1").toString())
        val (_, vm) = launch()
        compose.onNodeWithText("发现新版本 1.2.0").assertIsDisplayed()
        compose.onNodeWithText("稍后").assertDoesNotExist()
        // What the dialog's back press or outside tap calls.
        vm.dismissUpdate()
        assertNotNull(vm.uiState.updateInfo)
        // Nor does a failed download close it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("下载并安装").performClick()
        settle { vm.uiState.isDownloadingUpdate }
        shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)).status = DownloadManager.STATUS_FAILED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle { !vm.uiState.isBusy }
        compose.onNodeWithText("发现新版本 1.2.0").assertIsDisplayed()
        assertTrue(vm.uiState.errorMessage!!.startsWith("系统下载失败"))
        backend.shutdown()
    }
}

