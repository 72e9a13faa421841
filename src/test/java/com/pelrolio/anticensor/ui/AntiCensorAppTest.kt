/*
 * Renders AntiCensorApp with an AntiCensorUiState held in Compose state, so a test changes what is
 * shown just by assigning state. The ordered rules register a host activity before the compose
 * rule launches it. Only onScreenChange does anything; it records each screen and copies it into
 * state, so drawer selection and the title follow a switch. The tests cover the login or main
 * choice made by the token and navigation from the drawer.
 */
package com.pelrolio.anticensor.ui

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.ui.screens.InviteActions
import com.pelrolio.anticensor.ui.theme.NinanAntiCensorTheme
import com.pelrolio.anticensor.ui.tutorial.Strings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The shell only: the app class (backend set-up) is not needed to draw it.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AntiCensorAppTest {
    // createComposeRule launches a bare ComponentActivity, which the app manifest does not
    // declare; Robolectric has to be told about it first.
    @get:Rule(order = 0)
    val registerHost = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(context.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = context.packageName },
            )
        }
    }

    /**
     * Order 1 makes this run after the activity has been registered.
     */
    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Starts with no token and bootstrapping off; since it is Compose state, assigning it
     * recomposes the shown app.
     */
    private var state by mutableStateOf(AntiCensorUiState(isBootstrapping = false))
    /**
     * Every screen onScreenChange receives, in order.
     */
    private val switchedTo = mutableListOf<AppScreen>()

    private fun showApp() = compose.setContent {
        NinanAntiCensorTheme {
            // Every callback but onScreenChange is a no-op; onScreenChange stands in for the
            // view model's switchScreen.
            AntiCensorApp(
                state,
                {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                onScreenChange = { switchedTo += it; state = state.copy(currentScreen = it) },
                {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                InviteActions({}, {}, {}, {}, {}, {}),
            )
        }
    }

    @Test
    fun tokenDecidesBetweenLoginAndMain() {
        showApp()
        // The login blocks appear one after another after short delays.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("一键登录").assertIsDisplayed()
        compose.onNodeWithContentDescription("菜单").assertDoesNotExist()

        // Adding a token must swap the login blocks for the main shell once recomposition settles.
        state = state.copy(antiCensorToken = "token")
        compose.waitForIdle()
        compose.onNodeWithText("一键登录").assertDoesNotExist()
        compose.onNodeWithContentDescription("菜单").assertIsDisplayed()
        // The first time the main screen shows, the multi-hop tutorial is offered.
        compose.onNodeWithText(Strings.MULTI_HOP_WELCOME_TITLE).assertIsDisplayed()
    }

    @Test
    fun drawerEntrySwitchesScreen() {
        state = state.copy(antiCensorToken = "token")
        showApp()
        // The tutorial offered on the first main screen is dismissed before the drawer is used.
        compose.onNodeWithText(Strings.MULTI_HOP_WELCOME_DISMISS).performClick()
        // Matching text and selectable picks the drawer entry, not other nodes with the same
        // title.
        compose.onNode(hasText(AppScreen.HOME.title) and isSelectable()).assertIsSelected()

        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNode(hasText(AppScreen.PLANS.title) and isSelectable()).performClick()
        compose.waitForIdle()

        // Exactly one switch happened, to PLANS.
        assertEquals(listOf(AppScreen.PLANS), switchedTo)
        compose.onNode(hasText(AppScreen.PLANS.title) and isSelectable()).assertIsSelected()
        compose.onNode(hasText(AppScreen.HOME.title) and isSelectable()).assertIsNotSelected()
        // The drawer entry and the top bar title.
        compose.onAllNodesWithText(AppScreen.PLANS.title).assertCountEquals(2)
    }
}
