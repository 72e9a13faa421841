/*
 * Sets up the shared transition layout that the root navigation animates inside, so content on the
 * splash, login and main screens can take part in shared transitions. The class is a pass-through
 * holder. Every constructor value is handed unchanged to a new RootNavContent: the UI state, the
 * authentication flag, the drawer state, the coroutine scope and all callbacks. RootNavContent's
 * invoke then receives the layout's scope. The opt-in to ExperimentalSharedTransitionApi is needed
 * because SharedTransitionLayout and SharedTransitionScope are experimental Compose APIs.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.ui.screens.InviteActions

import kotlinx.coroutines.CoroutineScope

// Wraps the root navigation in a shared transition layout.
@OptIn(ExperimentalSharedTransitionApi::class)
internal class SharedTransitionLayoutContent(
    private val state: AntiCensorUiState,
    private val isAuthenticated: Boolean,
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
    // Each run of the content lambda builds a fresh RootNavContent, so on recomposition the values
    // currently held here are the ones that reach the navigation; nothing is kept between calls.
    // Values flow only through these explicit parameters. Adding a callback to the root navigation
    // therefore means adding it to this constructor, to RootNavContent's constructor and to the
    // argument list below.
    @Composable
    fun invoke() {
        // Inside the content lambda, this is the SharedTransitionScope created by
        // SharedTransitionLayout. Passing it to invoke gives the navigation content access to
        // shared transition modifiers. Outside this lambda there is no such scope to hand over, so
        // the RootNavContent call has to stay nested here.
        SharedTransitionLayout(
            content = {
                RootNavContent(
                    state = state,
                    isAuthenticated = isAuthenticated,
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
                ).invoke(this)
            },
        )
    }

}
