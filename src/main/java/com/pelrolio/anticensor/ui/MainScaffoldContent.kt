/*
 * Gathers the UI state and every main-screen callback into one object that renders MainScaffold
 * when invoked. The callbacks cover connection toggling and checks, proxy and traffic modes, node
 * and route selection, plan purchase, recharge orders, manual order lookup, logout, update checks
 * and invite actions. All constructor callbacks are forwarded unchanged, so their behaviour
 * belongs to the caller. The one handler built here is the drawer opener, which needs the scope
 * and drawer state.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.ui.screens.InviteActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 主导航骨架内容。 */
internal class MainScaffoldContent(
    private val state: AntiCensorUiState,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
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
    private val onLogout: () -> Unit,
    private val onCheckUpdate: () -> Unit,
    private val inviteActions: InviteActions,
) {
    /**
     * onOpenDrawer launches the suspending drawerState.open() in scope because the click handler
     * is not a coroutine, and it discards the job, so repeated taps each start a new open.
     * Callbacks that take a String, such as purchase days, recharge points or the manual order
     * number, receive the value exactly as MainScaffold passes it. No parsing or checking is done
     * here, so any validation must happen in the caller's handlers.
     */
    @Composable
    operator fun invoke() =
        MainScaffold(
            state = state,
            onOpenDrawer = { scope.launch { drawerState.open() } },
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
        )
}
