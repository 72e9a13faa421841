/*
 * Exercises the diagnostics, settings and multi-hop tutorial screens under Robolectric in two
 * ways: by composing AntiCensorApp around a hand-built AntiCensorUiState, or by driving a real
 * MainViewModel against a StandInServer. The state field is Compose state, so when a test assigns
 * a copy, the tree set in showApp recomposes. Callbacks the tests care about append a tag to
 * calls, and assertions compare that list in order. Rule order makes the host activity
 * registration run before the compose rule starts its activity, and every test resets the
 * process-wide tutorial stage first.
 */
package com.pelrolio.anticensor

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelrolio.anticensor.model.AntiCensorStatus
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.model.DiagnosticsSnapshot
import com.pelrolio.anticensor.model.NodeSummary
import com.pelrolio.anticensor.standin.StandInServer
import com.pelrolio.anticensor.ui.AntiCensorApp
import com.pelrolio.anticensor.ui.screens.InviteActions
import com.pelrolio.anticensor.ui.theme.NinanAntiCensorTheme
import com.pelrolio.anticensor.ui.tutorial.MultiHopTutorial
import com.pelrolio.anticensor.ui.tutorial.MultiHopTutorialStage
import com.pelrolio.anticensor.ui.tutorial.Strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Diagnostics, the multi-hop tutorial and settings. The screens are drawn through the shell with a
// logged-in state; the connection check runs in the view model on the stand-in backend.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiagnosticsAndSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val registerHost = object : ExternalResource() {
        override fun before() {
            // The compose rule launches a ComponentActivity, which Robolectric's package manager
            // must list before it can be resolved. Order 0 puts this registration ahead of the
            // compose rule's own setup.
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
            )
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Starts past bootstrapping and with a token, so the shell shows the logged-in screens. Being
     * mutableStateOf, both test assignments and onScreenChange redraw the shown content.
     */
    private var state by mutableStateOf(AntiCensorUiState(isBootstrapping = false, antiCensorToken = "token"))
    /**
     * Holds the tags of the observed callbacks in firing order; tests compare the whole list, so
     * an extra or reordered call fails them.
     */
    private val calls = mutableListOf<String>()

    // The tutorial stage is process-wide; a test before this one may have left it open.
    @Before
    fun closeTutorial() {
        MultiHopTutorial.stage = MultiHopTutorialStage.NONE
    }

    private fun showApp() {
        compose.setContent {
            NinanAntiCensorTheme {
                // The bare lambdas fill positional callback parameters no test observes; only the
                // named ones record a tag or change state.
                AntiCensorApp(
                    state,
                    {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                    onScreenChange = { state = state.copy(currentScreen = it) },
                    onLogout = { calls += "logout" },
                    {}, {}, {},
                    onRunConnectionCheck = { calls += "run" },
                    onCopyConnectionCheck = { calls += "copy" },
                    {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                    onCheckUpdate = { calls += "update" },
                    InviteActions({}, {}, {}, {}, {}, {}),
                )
            }
        }
        // Each test starts from a dismissed welcome prompt so it does not cover the screen under
        // test; firstRunPromptShowsOnlyOnce then checks that it stays gone.
        compose.onNodeWithText(Strings.MULTI_HOP_WELCOME_DISMISS).performClick()
    }

    @Test
    fun connectionCheckSaysNotConnectedAndCopiesItsReport() {
        val server = StandInServer.start()
        try {
            // The endpoint preference is written before the view model is created.
            app.getSharedPreferences("ninan_api_endpoint", Context.MODE_PRIVATE).edit()
                .putString("backend_base_url", server.baseUrl).commit()
            val vm = ViewModelProvider.AndroidViewModelFactory(app).create(MainViewModel::class.java)
            // Waits out the model's start-up update check and busy work so they do not race the
            // assertions below.
            waitFor { !vm.uiState.isCheckingUpdate && !vm.uiState.isBusy }
            vm.copyConnectionCheckReport()
            // With no check run yet, copying only sets this error message.
            assertEquals("请先运行连接检查。", vm.uiState.errorMessage)

            vm.runConnectionCheck()
            // runConnectionCheck marks the check running before it returns; the result comes
            // later, hence the wait.
            assertEquals(true, vm.uiState.connectionCheck.isRunning)
            waitFor { !vm.uiState.connectionCheck.isRunning }
            val check = vm.uiState.connectionCheck
            // Nothing has connected the app, so the check fails, its summary doubles as the
            // diagnostics' last error, and the report names the IDLE stage.
            assertEquals(false, check.success)
            assertEquals("APP 尚未处于已连接状态", check.summary)
            assertEquals(check.summary, vm.uiState.diagnostics.lastError)
            assertTrue(check.report, check.report.contains("连接阶段: IDLE"))

            vm.copyConnectionCheckReport()
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            assertEquals(check.report, clip?.getItemAt(0)?.text.toString())
            assertEquals("报告已复制。", vm.uiState.statusMessage)
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop()
        }
    }

    /**
     * Up to 1,500 rounds of draining the main looper and sleeping 10 ms, about 15 seconds of
     * sleep, since view model work can finish off the main thread and post back; throws if the
     * condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1_500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("not reached")
    }

    @Test
    fun diagnosticsScreenShowsReportRecentDiagnosisAndNodes() {
        // One failed check, one recorded error pair with usedQuickLogin false, and a single node,
        // so the screen shows every section checked below.
        state = state.copy(
            currentScreen = AppScreen.DIAGNOSTICS,
            connectionCheck = ConnectionCheckSnapshot(success = false, summary = "APP 尚未处于已连接状态", report = "连接阶段: IDLE"),
            diagnostics = DiagnosticsSnapshot("heartbeat session not found", "连接会话已在服务端结束，已断开", usedQuickLogin = false),
            nodes = listOf(NodeSummary("node-hk", "香港 01", "香港", "hk.example", 443, "healthy", 42, null, online = true)),
        )
        showApp()
        listOf("连接阶段: IDLE", "heartbeat session not found", "连接会话已在服务端结束，已断开", "账号密码", "节点列表（1）", "香港 01")
            .forEach {
                // The screen scrolls, so each text is scrolled into view first; assertIsDisplayed
                // fails for nodes laid out off screen.
                compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
                compose.onNodeWithText(it).assertIsDisplayed()
            }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("开始检查"))
        compose.onNodeWithText("开始检查").performClick()
        compose.onNodeWithText("复制报告").performClick()
        // The two buttons reach onRunConnectionCheck and then onCopyConnectionCheck, nothing else.
        assertEquals(listOf("run", "copy"), calls)
    }

    @Test
    fun firstRunPromptShowsOnlyOnce() {
        showApp()
        // Out to the login screen and back in: the main screen is built anew, and stays without prompt.
        state = state.copy(antiCensorToken = null)
        // Clearing the token drops the logged-in shell, so its menu button is gone.
        compose.onNodeWithContentDescription("菜单").assertDoesNotExist()
        state = state.copy(antiCensorToken = "token")
        compose.onNodeWithContentDescription("菜单").assertIsDisplayed()
        compose.onNodeWithText(Strings.MULTI_HOP_WELCOME_TITLE).assertDoesNotExist()
    }

    @Test
    fun settingsReplaysTheTutorialInItsAnimatedPlayer() {
        state = state.copy(currentScreen = AppScreen.SETTINGS)
        showApp()
        // The settings row reopens the welcome prompt even though showApp dismissed it.
        compose.onNodeWithText("重新查看多跳教程").performClick()
        compose.onNodeWithText(Strings.MULTI_HOP_WELCOME_TITLE).assertIsDisplayed()
        // The player runs on frames: the test moves its clock by hand.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(Strings.MULTI_HOP_WELCOME_CONFIRM).performClick()
        // 1,500 ms in, the first scene's title shows; 5,000 ms later the next scene has replaced
        // it.
        compose.mainClock.advanceTimeBy(1_500)
        compose.onNodeWithText("多绕一站，反而更快？").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("直连，有时会很慢").assertIsDisplayed()
        compose.onNodeWithText("多绕一站，反而更快？").assertDoesNotExist()

        // The close control is found by its content description, which is the dismiss string; 100
        // ms later the player is gone and the shared stage is back to NONE.
        compose.onNodeWithContentDescription(Strings.MULTI_HOP_WELCOME_DISMISS).performClick()
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("直连，有时会很慢").assertDoesNotExist()
        assertEquals(MultiHopTutorialStage.NONE, MultiHopTutorial.stage)
    }

    @Test
    fun settingsShowStatusRowsAndCallBack() {
        state = state.copy(
            currentScreen = AppScreen.SETTINGS,
            status = AntiCensorStatus(true, "2031-05-06T12:00:00Z", 30, null, null, null, 1),
        )
        showApp()
        // An active status adds protocol, version and expiry label rows.
        listOf("VLESS + REALITY", "1.1.4+14", "到期时间").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNodeWithText("2031-05-0", substring = true).assertIsDisplayed()
        // No check has said there is nothing newer.
        compose.onNodeWithText("已是最新").assertDoesNotExist()
        compose.onNodeWithText("检查更新").performClick()
        // Restricting to non-selectable nodes picks the clickable logout row over any selectable
        // node with the same text.
        compose.onNode(hasText("退出登录") and !isSelectable()).performClick()
        assertEquals(listOf("update", "logout"), calls)

        // While a check runs the row says so and ignores taps; without an active subscription there is no expiry row.
        state = state.copy(isCheckingUpdate = true, status = state.status?.copy(isActive = false, expiresAt = null))
        compose.onNodeWithText("检查中…").assertIsDisplayed()
        compose.onNodeWithText("检查更新").performClick()
        // An unchanged list proves the tap during a running check reached no callback.
        assertEquals(listOf("update", "logout"), calls)
        compose.onNodeWithText("未激活").assertIsDisplayed()
        compose.onNodeWithText("到期时间").assertDoesNotExist()
    }
}
