/*
 * Drives AntiCensorApp under Robolectric with one fixed signed-in state, so the screens can be
 * checked without a backend. The state sits in Compose mutable state, and the onScreenChange and
 * onNodeSelect callbacks write back into it, so the UI recomposes after navigation or a node tap.
 * Every test calls showApp first. showApp composes the app and dismisses the multi-hop welcome,
 * and only after that can open() navigate through the drawer. The tests check that the drawer
 * reaches each screen with its data, that tapping a node selects it, and that the latency sort
 * reorders the node list.
 */
package com.pelrolio.anticensor.ui

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelrolio.anticensor.model.AntiCensorPlan
import com.pelrolio.anticensor.model.AntiCensorStatus
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.model.InviteInfo
import com.pelrolio.anticensor.model.NodeSummary
import com.pelrolio.anticensor.model.RechargeOrderSummary
import com.pelrolio.anticensor.ui.screens.InviteActions
import com.pelrolio.anticensor.ui.theme.NinanAntiCensorTheme
import com.pelrolio.anticensor.ui.tutorial.Strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The screens through the shell, with a logged-in state holding one of everything. A tall window
// keeps the checked rows inside the lazy lists' viewport.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class ScreensTest {
    /**
     * Order 0 makes this rule run before the compose rule at order 1. ComponentActivity is then
     * registered with Robolectric's package manager before the compose rule launches it as the
     * host activity.
     */
    @get:Rule(order = 0)
    val registerHost = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(context.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = context.packageName },
            )
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * A mutableStateOf property, so the assignments made in the callbacks trigger recomposition.
     * "洛杉矶 01" is listed first and has null where "香港 01" has 42, and the latency test depends on
     * that pair.
     */
    private var state by mutableStateOf(
        AntiCensorUiState(
            isBootstrapping = false,
            antiCensorToken = "token",
            status = AntiCensorStatus(true, null, 12, null, null, null, 1),
            plans = listOf(AntiCensorPlan("plan-month", "月度套餐", 30, 300, 9.9, "CNY", null, true)),
            nodes = listOf(
                NodeSummary("node-us", "洛杉矶 01", "美国", "us.example", 443, "offline", null, null, online = false),
                NodeSummary("node-hk", "香港 01", "香港", "hk.example", 443, "healthy", 42, null, online = true),
            ),
            invite = InviteInfo(true, "ABCD1234", null, 0, 0, false, null, null, emptyList(), emptyList()),
            connectionCheck = ConnectionCheckSnapshot(success = true),
            latestRechargeOrder = RechargeOrderSummary(
                "o1", "T-0001", 10.0, 100, "points_recharge", "充值 100 积分", "alipay", "alipay", null, null, null,
            ),
        ),
    )
    /**
     * Every id passed to onNodeSelect, in call order, so a test can assert there was exactly one
     * call.
     */
    private val selected = mutableListOf<String>()

    private fun showApp() {
        compose.setContent {
            NinanAntiCensorTheme {
                // The bare {} lambdas are positional, so their count and place must follow
                // AntiCensorApp's parameter order. Only onScreenChange and onNodeSelect are wired
                // to state.
                AntiCensorApp(
                    state,
                    {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                    onScreenChange = { state = state.copy(currentScreen = it) },
                    {}, {}, {}, {}, {}, {}, {}, {},
                    onNodeSelect = { selected += it; state = state.copy(selectedNodeId = it) },
                    {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                    InviteActions({}, {}, {}, {}, {}, {}),
                )
            }
        }
        // performClick throws if the welcome text is not on screen, so showApp requires the
        // welcome to appear on first composition. The later lookups in each test run after it is
        // dismissed.
        compose.onNodeWithText(Strings.MULTI_HOP_WELCOME_DISMISS).performClick()
    }

    private fun open(screen: AppScreen) {
        compose.onNodeWithContentDescription("菜单").performClick()
        // isSelectable narrows the match to the drawer entry, so another node showing the same
        // title cannot make onNode ambiguous and fail.
        compose.onNode(hasText(screen.title) and isSelectable()).performClick()
        // Lets the drawer close and the chosen screen compose before the caller asserts.
        compose.waitForIdle()
    }

    @Test
    fun eachScreenOpensFromTheDrawerWithItsData() {
        showApp()
        compose.onNodeWithText("香港 01").assertIsDisplayed()
        // PLANS, RECHARGE and INVITE are checked for values set in the state above. DIAGNOSTICS
        // and SETTINGS are checked for text those screens show for this state.
        listOf(
            AppScreen.PLANS to "月度套餐",
            AppScreen.RECHARGE to "T-0001",
            AppScreen.INVITE to "ABCD1234",
            AppScreen.DIAGNOSTICS to "上次检查正常",
            AppScreen.SETTINGS to "已激活",
        ).forEach { (screen, text) ->
            open(screen)
            compose.onNodeWithText(text).assertIsDisplayed()
        }
    }

    @Test
    fun tappingANodeSelectsIt() {
        showApp()
        // Nothing is selected yet, because the state leaves selectedNodeId unset.
        compose.onNodeWithText("未选择节点").assertIsDisplayed()
        compose.onNodeWithText("香港 01").performClick()

        // The tap went through onNodeSelect exactly once, with the id of the tapped row.
        assertEquals(listOf("node-hk"), selected)
        // selectedNodeId now holds "node-hk", so the selected label replaces the placeholder.
        compose.onNodeWithText("已选").assertIsDisplayed()
        compose.onNodeWithText("未选择节点").assertDoesNotExist()
    }

    @Test
    fun latencyOrderPutsNodesWithoutLatencyLast() {
        showApp()
        // Compares vertical positions in root coordinates; a smaller top means the row is higher
        // in the list.
        fun top(name: String) = compose.onNodeWithText(name).getUnclippedBoundsInRoot().top
        // With no sort applied, the rows keep list order, so "洛杉矶 01" comes first.
        assertTrue(top("洛杉矶 01") < top("香港 01"))

        compose.onNodeWithText("延迟").performClick()
        // After the latency sort, "香港 01" with 42 moves above "洛杉矶 01", which has no latency.
        assertTrue(top("香港 01") < top("洛杉矶 01"))
    }
}
