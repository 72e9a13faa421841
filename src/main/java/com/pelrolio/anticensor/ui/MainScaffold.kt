package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.ui.screens.InviteActions
import com.pelrolio.anticensor.ui.screens.InviteScreen
import com.pelrolio.anticensor.ui.theme.SurfaceRaised
import com.pelrolio.anticensor.ui.theme.black
import com.pelrolio.anticensor.ui.theme.statusError
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.tutorial.MultiHopTutorial

/**
 * The main interface: a top bar with the drawer button and the current screen's title, the
 * current screen below it, and a snackbar for status and error messages. CONNECTION shows the
 * HOME screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScaffold(
    state: AntiCensorUiState,
    onOpenDrawer: () -> Unit,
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
    onLogout: () -> Unit,
    onCheckUpdate: () -> Unit,
    inviteActions: InviteActions,
) {
    val context = LocalContext.current
    // The multi-hop tutorial is offered once, the first time the main interface shows.
    LaunchedEffect(Unit) { MultiHopTutorial.promptIfFirstRun(context) }
    // ConnectionClock keeps the moment the connection came up while any screen shows, so the home
    // screen can show it after a switch; any other stage clears it. It is set while composing, so
    // the screen below already reads the new value.
    remember(state.connectionStage) {
        ConnectionClock.connectedAt = if (state.connectionStage == ConnectionStage.CONNECTED) {
            ConnectionClock.connectedAt ?: System.currentTimeMillis()
        } else {
            null
        }
    }

    // An error wins over a status message. The same entry is not shown twice, so a recomposition
    // with an unchanged message does not bring the snackbar back; once no message is held, the
    // next one shows even if it is the same.
    val snackbarHostState = remember { SnackbarHostState() }
    val snackHolder = remember { SnackHolder() }
    val entry = state.errorMessage?.let { SnackEntry(it, isError = true) }
        ?: state.statusMessage?.let { SnackEntry(it, isError = false) }
    LaunchedEffect(entry) {
        if (entry == null) snackHolder.last = null
        if (entry != null && entry != snackHolder.last) {
            snackHolder.last = entry
            snackbarHostState.showSnackbar(entry.text)
        }
    }

    Scaffold(
        containerColor = black,
        topBar = {
            TopAppBar(
                title = { Text(state.currentScreen.title, style = MaterialTheme.typography.titleLarge) },
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) { Icon(Icons.Outlined.Menu, contentDescription = "菜单") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = black,
                    titleContentColor = white,
                    navigationIconContentColor = white,
                ),
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState) { data ->
                Snackbar(
                    data,
                    containerColor = SurfaceRaised,
                    contentColor = if (snackHolder.last?.isError == true) statusError else white,
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (state.currentScreen) {
                AppScreen.HOME, AppScreen.CONNECTION -> HomeScreen(
                    state = state,
                    onRefresh = onRefresh,
                    onToggleConnection = onToggleConnection,
                    onRefreshConfig = onRefreshConfig,
                    onProxyModeChange = onProxyModeChange,
                    onTrafficModeChange = onTrafficModeChange,
                    onNodeSelect = onNodeSelect,
                    onRouteSelect = onRouteSelect,
                    onEntryNodeSelect = onEntryNodeSelect,
                    onExitNodeSelect = onExitNodeSelect,
                )
                AppScreen.PLANS -> PlansScreen(
                    state = state,
                    onPlanPurchase = onPlanPurchase,
                    onPurchaseDaysChange = onPurchaseDaysChange,
                    onPurchaseDays = onPurchaseDays,
                    onPlanPurchaseMethodChange = onPlanPurchaseMethodChange,
                    onOpenLatestRechargePayment = onOpenLatestRechargePayment,
                    onCheckLatestRechargeOrder = onCheckLatestRechargeOrder,
                )
                AppScreen.RECHARGE -> RechargeScreen(
                    state = state,
                    onRechargePointsChange = onRechargePointsChange,
                    onRechargeChannelChange = onRechargeChannelChange,
                    onCreateRechargeOrder = onCreateRechargeOrder,
                    onOpenLatestRechargePayment = onOpenLatestRechargePayment,
                    onCheckLatestRechargeOrder = onCheckLatestRechargeOrder,
                    onManualOrderNoChange = onManualOrderNoChange,
                    onCheckManualOrder = onCheckManualOrder,
                )
                AppScreen.INVITE -> InviteScreen(state = state, actions = inviteActions)
                AppScreen.DIAGNOSTICS -> DiagnosticsScreen(
                    state = state,
                    onRunConnectionCheck = onRunConnectionCheck,
                    onCopyConnectionCheck = onCopyConnectionCheck,
                )
                AppScreen.SETTINGS -> SettingsScreen(
                    state = state,
                    onCheckUpdate = onCheckUpdate,
                    onLogout = onLogout,
                )
            }
        }
    }
}
