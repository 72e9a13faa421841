/*
 * Chooses the top-level screen (splash, login or main) from the bootstrapping flag and the
 * authentication flag, and animates between screens with AnimatedContent. The class holds the UI
 * state and every callback handed down from above. invoke turns the two flags into a string key,
 * picks a transition from the old and new keys, and hands the state and callbacks to
 * RootNavContentLambda, which draws the content for the key. The shared transition scope it
 * receives is passed on to that lambda. isAuthenticated is read only to choose the key and is not
 * forwarded.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.ui.components.Motion
import com.pelrolio.anticensor.ui.screens.InviteActions

import kotlinx.coroutines.CoroutineScope

// Root navigation between the splash, login and main screens.
@OptIn(ExperimentalSharedTransitionApi::class)
internal class RootNavContent(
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
    // The scope comes from the enclosing SharedTransitionLayout, because
    // SharedTransitionLayoutContent calls invoke(this). It is forwarded to the content unchanged.
    @Composable
    fun invoke(sharedTransitionScope: SharedTransitionScope) {
        // The keys are plain strings compared by value, so the same literals appear in the when
        // below and in transitionSpec. A renamed key must be changed in both places, or its
        // transition falls into the else branch. Login to main and main to login both get a gentle
        // fade in against a standard fade out. Every other pair, such as splash to login or splash
        // to main, fades in while scaling up from 97% size and fades out with the exit timing. A
        // state change that keeps the same key starts no screen transition.
        AnimatedContent(
            targetState = when {
                // Bootstrapping is tested first, so the splash stays up while it lasts even for a
                // user who is already authenticated. For example, a session with isBootstrapping
                // true still yields splash, then main once bootstrapping ends, using the
                // fade-and-scale transition.
                state.isBootstrapping -> "splash"
                // After bootstrapping, an unauthenticated user gets login and every other case
                // gets main. A later logout that clears the flag moves main to login with the
                // crossfade.
                !isAuthenticated -> "login"
                else -> "main"
            },
            transitionSpec = {
                if ((initialState == "login" && targetState == "main") ||
                    (initialState == "main" && targetState == "login")
                ) {
                    // Gentle crossfade between login and main
                    (fadeIn(Motion.gentle()) togetherWith
                        fadeOut(Motion.standard()))
                } else {
                    // Other transitions: fade in with a slight scale-up
                    (fadeIn(Motion.standard()) + scaleIn(Motion.standard(), 0.97f) togetherWith
                        fadeOut(Motion.exit()))
                }
            },
            label = "root_nav",
            content = RootNavContentLambda(
                sharedTransitionScope = sharedTransitionScope,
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
            ),
        )
    }

}
