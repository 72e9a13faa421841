/*
 * Chooses what the app's root animated container shows for a string target: a splash screen, the
 * login screen, or the main interface inside a modal navigation drawer. RootNavContentLambda packs
 * every piece of UI state and every callback into one AnimatedAppContent holder. It returns a
 * lambda that forwards the AnimatedContentScope receiver and the target to the holder's invoke.
 * invoke publishes the shared transition scope and the target's visibility scope as composition
 * locals, then branches on the target. The holder keeps nothing beyond the values it was built
 * with and only passes them on to the screen it picks.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.ui.globe.LocalRootVisibilityScope
import com.pelrolio.anticensor.ui.globe.LocalSharedTransitionScope
import com.pelrolio.anticensor.ui.screens.InviteActions
import com.pelrolio.anticensor.ui.screens.LoginScreen
import com.pelrolio.anticensor.ui.theme.Black

import kotlinx.coroutines.CoroutineScope

/**
 * 根 AnimatedContent 的内容: 按 target 显示启动页、登录页或带抽屉的主界面.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
private class AnimatedAppContent(
    private val sharedScope: SharedTransitionScope,
    private val state: AntiCensorUiState,
    private val onAuthModeChange: (AuthMode) -> Unit,
    private val onQuickLogin: () -> Unit,
    private val onUsernameChange: (String) -> Unit,
    private val onPasswordChange: (String) -> Unit,
    private val onRegisterUsernameChange: (String) -> Unit,
    private val onRegisterNicknameChange: (String) -> Unit,
    private val onRegisterEmailChange: (String) -> Unit,
    private val onRegisterCodeChange: (String) -> Unit,
    private val onRegisterPasswordChange: (String) -> Unit,
    private val onRegisterInviteCodeChange: (String) -> Unit,
    private val onSendRegisterCode: () -> Unit,
    private val onRegisterSubmit: () -> Unit,
    private val onPasswordLogin: () -> Unit,
    private val drawerState: DrawerState,
    private val onScreenChange: (AppScreen) -> Unit,
    private val scope: CoroutineScope,
    private val onLogout: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onToggleConnection: () -> Unit,
    private val onRefreshConfig: () -> Unit,
    private val onRunConnectionCheck: () -> Unit,
    private val onCopyConnectionCheck: () -> Unit,
    private val onProxyModeChange: (ProxyMode) -> Unit,
    private val onTrafficModeChange: (TrafficMode) -> Unit,
    private val onNodeSelect: (String) -> Unit,
    private val onRouteSelect: (String) -> Unit,
    private val onEntryNodeSelect: (String) -> Unit,
    private val onExitNodeSelect: (String) -> Unit,
    private val onPlanPurchase: (String) -> Unit,
    private val onPurchaseDaysChange: (String) -> Unit,
    private val onPurchaseDays: () -> Unit,
    private val onRechargePointsChange: (String) -> Unit,
    private val onRechargeChannelChange: (String) -> Unit,
    private val onPlanPurchaseMethodChange: (String) -> Unit,
    private val onCreateRechargeOrder: () -> Unit,
    private val onOpenLatestRechargePayment: () -> Unit,
    private val onCheckLatestRechargeOrder: () -> Unit,
    private val onManualOrderNoChange: (String) -> Unit,
    private val onCheckManualOrder: () -> Unit,
    private val onCheckUpdate: () -> Unit,
    private val inviteActions: InviteActions,
) {
    // Declared as an operator so the returned lambda can call the holder as content(this, target).
    // Being @Composable, it may run only inside a composition. animatedScope is the scope
    // AnimatedContent gives for this particular target, not a shared one.
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        target: String,
    ) {
        // The locals wrap the whole when, so every branch (splash, login and drawer) reads the
        // same shared transition scope and the visibility scope of the target it belongs to. While
        // a transition runs, AnimatedContent composes the outgoing and the incoming target side by
        // side. Each gets its own AnimatedContentScope, so each subtree sees the visibility of its
        // own enter or exit animation rather than the other one's.
        CompositionLocalProvider(
            LocalSharedTransitionScope provides sharedScope,
            LocalRootVisibilityScope provides animatedScope,
        ) {
            // Targets match exact, case-sensitive strings. Only "splash" and "login" have their
            // own branches, and every other value falls to the drawer. For example, "home" or even
            // "Login" with a capital L both show the main interface. A new target that needs its
            // own screen must get its own branch above else.
            when (target) {
                "splash" -> SplashScreen()
                "login" -> LoginScreen(
                    state = state,
                    onAuthModeChange = onAuthModeChange,
                    onQuickLogin = onQuickLogin,
                    onUsernameChange = onUsernameChange,
                    onPasswordChange = onPasswordChange,
                    onRegisterUsernameChange = onRegisterUsernameChange,
                    onRegisterNicknameChange = onRegisterNicknameChange,
                    onRegisterEmailChange = onRegisterEmailChange,
                    onRegisterCodeChange = onRegisterCodeChange,
                    onRegisterPasswordChange = onRegisterPasswordChange,
                    onRegisterInviteCodeChange = onRegisterInviteCodeChange,
                    onSendRegisterCode = onSendRegisterCode,
                    onRegisterSubmit = onRegisterSubmit,
                    onPasswordLogin = onPasswordLogin,
                )
                else -> ModalNavigationDrawer(
                    drawerContent = {
                        AppSideBarContent(
                            state = state,
                            onScreenChange = onScreenChange,
                            scope = scope,
                            drawerState = drawerState,
                            onLogout = onLogout,
                        ).invoke()
                    },
                    drawerState = drawerState,
                    scrimColor = Black.copy(alpha = 0.65f),
                ) {
                    // The drawer, the sidebar and this scaffold all get the same drawerState and
                    // CoroutineScope, so they share a single open or closed state. The scrim
                    // colour of black at 0.65 alpha dims the scaffold while the drawer is open.
                    // onLogout goes to both the sidebar and the scaffold, so either can trigger
                    // the same logout callback. The scaffold, like the sidebar, is built as an
                    // object and then invoked in place. It is rebuilt on each recomposition of
                    // this branch, using the holder's current fields.
                    MainScaffoldContent(
                        state = state,
                        scope = scope,
                        drawerState = drawerState,
                        onRefresh = onRefresh,
                        onToggleConnection = onToggleConnection,
                        onRefreshConfig = onRefreshConfig,
                        onRunConnectionCheck = onRunConnectionCheck,
                        onCopyConnectionCheck = onCopyConnectionCheck,
                        onProxyModeChange = onProxyModeChange,
                        onTrafficModeChange = onTrafficModeChange,
                        onNodeSelect = onNodeSelect,
                        onRouteSelect = onRouteSelect,
                        onEntryNodeSelect = onEntryNodeSelect,
                        onExitNodeSelect = onExitNodeSelect,
                        onPlanPurchase = onPlanPurchase,
                        onPurchaseDaysChange = onPurchaseDaysChange,
                        onPurchaseDays = onPurchaseDays,
                        onRechargePointsChange = onRechargePointsChange,
                        onRechargeChannelChange = onRechargeChannelChange,
                        onPlanPurchaseMethodChange = onPlanPurchaseMethodChange,
                        onCreateRechargeOrder = onCreateRechargeOrder,
                        onOpenLatestRechargePayment = onOpenLatestRechargePayment,
                        onCheckLatestRechargeOrder = onCheckLatestRechargeOrder,
                        onManualOrderNoChange = onManualOrderNoChange,
                        onCheckManualOrder = onCheckManualOrder,
                        onLogout = onLogout,
                        onCheckUpdate = onCheckUpdate,
                        inviteActions = inviteActions,
                    ).invoke()
                }
            }
        }
    }
}

/**
 * The content lambda of the root AnimatedContent: builds a fresh AnimatedAppContent from the
 * arguments and shows it for each target, with the AnimatedContentScope of that target's
 * transition.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
internal fun RootNavContentLambda(
    sharedTransitionScope: SharedTransitionScope,
    state: AntiCensorUiState,
    onAuthModeChange: (AuthMode) -> Unit,
    onQuickLogin: () -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRegisterUsernameChange: (String) -> Unit,
    onRegisterNicknameChange: (String) -> Unit,
    onRegisterEmailChange: (String) -> Unit,
    onRegisterCodeChange: (String) -> Unit,
    onRegisterPasswordChange: (String) -> Unit,
    onRegisterInviteCodeChange: (String) -> Unit,
    onSendRegisterCode: () -> Unit,
    onRegisterSubmit: () -> Unit,
    onPasswordLogin: () -> Unit,
    drawerState: DrawerState,
    onScreenChange: (AppScreen) -> Unit,
    scope: CoroutineScope,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    onToggleConnection: () -> Unit,
    onRefreshConfig: () -> Unit,
    onRunConnectionCheck: () -> Unit,
    onCopyConnectionCheck: () -> Unit,
    onProxyModeChange: (ProxyMode) -> Unit,
    onTrafficModeChange: (TrafficMode) -> Unit,
    onNodeSelect: (String) -> Unit,
    onRouteSelect: (String) -> Unit,
    onEntryNodeSelect: (String) -> Unit,
    onExitNodeSelect: (String) -> Unit,
    onPlanPurchase: (String) -> Unit,
    onPurchaseDaysChange: (String) -> Unit,
    onPurchaseDays: () -> Unit,
    onRechargePointsChange: (String) -> Unit,
    onRechargeChannelChange: (String) -> Unit,
    onPlanPurchaseMethodChange: (String) -> Unit,
    onCreateRechargeOrder: () -> Unit,
    onOpenLatestRechargePayment: () -> Unit,
    onCheckLatestRechargeOrder: () -> Unit,
    onManualOrderNoChange: (String) -> Unit,
    onCheckManualOrder: () -> Unit,
    onCheckUpdate: () -> Unit,
    inviteActions: InviteActions,
): @Composable AnimatedContentScope.(String) -> Unit {
    // A single holder is built per call and captured by the returned lambda. Its fields are vals
    // fixed here, so the lambda keeps showing this state snapshot and these callbacks. Newer state
    // reaches the screens only when the caller runs RootNavContentLambda again and hands the new
    // lambda to AnimatedContent. Arguments pass through one to one, except that
    // sharedTransitionScope becomes the holder's sharedScope.
    val content = AnimatedAppContent(
        sharedScope = sharedTransitionScope,
        state = state,
        onAuthModeChange = onAuthModeChange,
        onQuickLogin = onQuickLogin,
        onUsernameChange = onUsernameChange,
        onPasswordChange = onPasswordChange,
        onRegisterUsernameChange = onRegisterUsernameChange,
        onRegisterNicknameChange = onRegisterNicknameChange,
        onRegisterEmailChange = onRegisterEmailChange,
        onRegisterCodeChange = onRegisterCodeChange,
        onRegisterPasswordChange = onRegisterPasswordChange,
        onRegisterInviteCodeChange = onRegisterInviteCodeChange,
        onSendRegisterCode = onSendRegisterCode,
        onRegisterSubmit = onRegisterSubmit,
        onPasswordLogin = onPasswordLogin,
        drawerState = drawerState,
        onScreenChange = onScreenChange,
        scope = scope,
        onLogout = onLogout,
        onRefresh = onRefresh,
        onToggleConnection = onToggleConnection,
        onRefreshConfig = onRefreshConfig,
        onRunConnectionCheck = onRunConnectionCheck,
        onCopyConnectionCheck = onCopyConnectionCheck,
        onProxyModeChange = onProxyModeChange,
        onTrafficModeChange = onTrafficModeChange,
        onNodeSelect = onNodeSelect,
        onRouteSelect = onRouteSelect,
        onEntryNodeSelect = onEntryNodeSelect,
        onExitNodeSelect = onExitNodeSelect,
        onPlanPurchase = onPlanPurchase,
        onPurchaseDaysChange = onPurchaseDaysChange,
        onPurchaseDays = onPurchaseDays,
        onRechargePointsChange = onRechargePointsChange,
        onRechargeChannelChange = onRechargeChannelChange,
        onPlanPurchaseMethodChange = onPlanPurchaseMethodChange,
        onCreateRechargeOrder = onCreateRechargeOrder,
        onOpenLatestRechargePayment = onOpenLatestRechargePayment,
        onCheckLatestRechargeOrder = onCheckLatestRechargeOrder,
        onManualOrderNoChange = onManualOrderNoChange,
        onCheckManualOrder = onCheckManualOrder,
        onCheckUpdate = onCheckUpdate,
        inviteActions = inviteActions,
    )
    // Inside this extension lambda, this is the AnimatedContentScope receiver, and it is passed on
    // explicitly as animatedScope. For example, when AnimatedContent runs the lambda for target
    // "login", it calls content(scope, "login"), which provides the locals and shows LoginScreen
    // with the captured state and the registration and login callbacks.
    return { target -> content(this, target) }
}
