/*
 * Passes the state and every action callback unchanged to SharedTransitionLayoutContent. Three
 * things are added on the way: the drawer state, a coroutine scope and the login flag derived from
 * the token. The drawer state and scope are remembered here, above the screens, so switching
 * between login and main content does not reset them. DrawerState's open and close are suspend
 * functions, so whatever opens or closes the drawer needs a scope like this one.
 * MultiHopTutorialHost is composed after the screens, whichever of them is showing.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.ui.screens.InviteActions
import com.pelrolio.anticensor.ui.tutorial.MultiHopTutorialHost

/**
 * 应用的顶层界面: 启动页、登录页或带抽屉的主界面, 以及多跳教程的弹窗.
 *
 * Takes the screen state and one callback per user action; it holds no state of its own apart
 * from the drawer. The user counts as logged in while state holds a token. A fresh
 * SharedTransitionLayoutContent is built on every recomposition, so the screens always get the
 * latest state and callbacks.
 */
@Composable
fun AntiCensorApp(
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
    onScreenChange: (AppScreen) -> Unit,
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
) {
    // rememberDrawerState saves its value, so the drawer starts closed only on first composition
    // and keeps its position across recompositions and configuration changes.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The scope is cancelled when AntiCensorApp leaves composition, which also ends any drawer
    // animation launched in it.
    val scope = rememberCoroutineScope()
    // Authentication is decided by the token alone: the moment state holds a token, the main
    // content replaces the login screens, and clearing it switches back. The returned content
    // lambda is invoked at once, inside this composable.
    SharedTransitionLayoutContent(
        state = state,
        isAuthenticated = state.antiCensorToken != null,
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
    ).invoke()
    // Only opens dialogs, so it sits beside the screens rather than inside one.
    MultiHopTutorialHost()
}
