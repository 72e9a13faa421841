/*
 * Every composable here reads MainViewModel's uiState and reports back to the same view model.
 * Connecting runs through toggleConnection, then VpnService.prepare, then either straight to
 * connectAfterVpnGrant or through the consent launcher, whose result picks grant or denial. The
 * state receiver is registered in onCreate and removed in onDestroy, so service broadcasts reach
 * the view model only between those two calls. Beside the activity, AppDialogs shows at most one
 * dialog at a time, in a fixed priority: the update first, then the same-device invite warning,
 * then the transport notice.
 */
package com.pelrolio.anticensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.model.InviteClaimAs
import com.pelrolio.anticensor.service.AntiCensorVpnService
import com.pelrolio.anticensor.ui.AntiCensorApp
import com.pelrolio.anticensor.ui.screens.InviteActions
import com.pelrolio.anticensor.ui.theme.NinanAntiCensorTheme

/**
 * The launcher activity: hosts the Compose UI, hands every user action to MainViewModel, passes the
 * auth and purchase callback deep links to handleIntent, asks for VPN consent before connecting, and
 * forwards the VPN service's state broadcasts to the view model while it lives.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the instance to the activity, so it outlives configuration changes.
     * Callbacks, broadcasts and deep links all reach this one instance.
     */
    private val viewModel: MainViewModel by viewModels()

    /**
     * registerForActivityResult has to be called before the activity starts, which is why this is
     * a field initializer rather than code inside toggleConnection. Only RESULT_OK counts as
     * consent; a cancelled or back-pressed system dialog goes to onVpnPermissionDenied.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) viewModel.connectAfterVpnGrant(this) else viewModel.onVpnPermissionDenied()
    }

    /**
     * Missing state or message extras arrive as empty strings, while a missing transport stays
     * null, so the view model can tell that no transport was reported.
     */
    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.onVpnServiceState(
                intent.getStringExtra(AntiCensorVpnService.EXTRA_STATE).orEmpty(),
                intent.getStringExtra(AntiCensorVpnService.EXTRA_MESSAGE).orEmpty(),
                intent.getStringExtra(AntiCensorVpnService.EXTRA_TRANSPORT),
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from this app reach the receiver.
        // ContextCompat accepts the flag on every API level.
        ContextCompat.registerReceiver(
            this,
            vpnStateReceiver,
            IntentFilter(AntiCensorVpnService.ACTION_STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // After recreation, savedInstanceState is non-null and the launch intent was already
        // handled once, so its deep link is not processed a second time.
        if (savedInstanceState == null) viewModel.handleIntent(intent)
        setContent {
            NinanAntiCensorTheme {
              Surface(color = MaterialTheme.colorScheme.background) {
                // AntiCensorApp and the pre-login message below read this same state value;
                // AppDialogs reads uiState on its own.
                val state = viewModel.uiState
                // Callbacks that need the activity as a Context (quick login, creating a recharge
                // order, opening the payment page) are lambdas that pass this. The rest are bound
                // method references.
                AntiCensorApp(
                    state = state,
                    onAuthModeChange = viewModel::switchAuthMode,
                    onQuickLogin = { viewModel.launchQuickLogin(this) },
                    onUsernameChange = viewModel::updateUsername,
                    onPasswordChange = viewModel::updatePassword,
                    onRegisterUsernameChange = viewModel::updateRegisterUsername,
                    onRegisterNicknameChange = viewModel::updateRegisterNickname,
                    onRegisterEmailChange = viewModel::updateRegisterEmail,
                    onRegisterCodeChange = viewModel::updateRegisterCode,
                    onRegisterPasswordChange = viewModel::updateRegisterPassword,
                    onRegisterInviteCodeChange = viewModel::updateRegisterInviteCode,
                    onSendRegisterCode = viewModel::sendRegisterCode,
                    onRegisterSubmit = viewModel::registerAccount,
                    onPasswordLogin = viewModel::loginWithPassword,
                    onScreenChange = viewModel::switchScreen,
                    onLogout = viewModel::logout,
                    onRefresh = viewModel::refreshDashboard,
                    onToggleConnection = ::toggleConnection,
                    onRefreshConfig = viewModel::refreshConfig,
                    onRunConnectionCheck = viewModel::runConnectionCheck,
                    onCopyConnectionCheck = viewModel::copyConnectionCheckReport,
                    onProxyModeChange = viewModel::setProxyMode,
                    onTrafficModeChange = viewModel::setTrafficMode,
                    onNodeSelect = viewModel::selectNode,
                    onRouteSelect = viewModel::selectRoute,
                    onEntryNodeSelect = viewModel::selectEntryNode,
                    onExitNodeSelect = viewModel::selectExitNode,
                    onPlanPurchase = viewModel::purchasePlan,
                    onPurchaseDaysChange = viewModel::updatePurchaseDaysInput,
                    onPurchaseDays = viewModel::purchaseDays,
                    onRechargePointsChange = viewModel::updateRechargePointsInput,
                    onRechargeChannelChange = viewModel::updateRechargeChannel,
                    onPlanPurchaseMethodChange = viewModel::updatePlanPurchaseMethod,
                    onCreateRechargeOrder = { viewModel.createRechargeOrder(this) },
                    onOpenLatestRechargePayment = { viewModel.openLatestRechargePayment(this) },
                    onCheckLatestRechargeOrder = viewModel::checkLatestRechargeOrder,
                    onManualOrderNoChange = viewModel::updateManualOrderNoInput,
                    onCheckManualOrder = viewModel::checkManualOrder,
                    onCheckUpdate = { viewModel.checkForUpdates() },
                    inviteActions = InviteActions(
                        onClaimDays = { viewModel.claimInvite(InviteClaimAs.DAYS) },
                        onClaimPoints = { viewModel.claimInvite(InviteClaimAs.POINTS) },
                        onBindInputChange = viewModel::updateInviteBindInput,
                        onBind = viewModel::bindInviteCode,
                        onCodeCopied = viewModel::onInviteCodeCopied,
                        onRetry = viewModel::refreshInvite,
                    ),
                )
                // AppDialogs sits after the app content, so whichever dialog it picks opens over
                // the current screen.
                AppDialogs(viewModel)
                // The main screen's scaffold shows the messages; before login they show here.
                if (state.antiCensorToken == null && !state.isBootstrapping) {
                    // An error wins over a status message. With both set, only the error is shown,
                    // in the error colour.
                    val message = state.errorMessage ?: state.statusMessage
                    if (message != null) {
                        // The Box is a later child of the Surface, so it is drawn over the login
                        // or startup screen and pinned to the bottom centre.
                        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
                            Text(
                                message,
                                color = if (state.errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
              }
            }
        }
    }

    /**
     * setIntent makes later getIntent calls return this intent instead of the one that first
     * started the activity. handleIntent then processes its callback data.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        viewModel.handleIntent(intent)
    }

    override fun onDestroy() {
        // This balances the registration in onCreate. Without it, the receiver would outlive the
        // activity and keep forwarding to its view model.
        unregisterReceiver(vpnStateReceiver)
        super.onDestroy()
    }

    // A running or starting connection is stopped; otherwise the system's VPN consent comes first.
    private fun toggleConnection() {
        // The stage is read at tap time, so the decision follows the latest broadcast state rather
        // than what was on screen when the button was composed.
        val stage = viewModel.uiState.connectionStage
        if (stage == ConnectionStage.CONNECTED || stage == ConnectionStage.CONNECTING) {
            viewModel.disconnect(this)
            return
        }
        // prepare returns null when this app already holds VPN consent; otherwise it returns the
        // system consent Intent, whose result lands in vpnConsent.
        val consent = VpnService.prepare(this)
        if (consent == null) viewModel.connectAfterVpnGrant(this) else vpnConsent.launch(consent)
    }
}

/**
 * The when takes the first true branch. With updateInfo and transportNotice both set, only the
 * update dialog shows, and the notice appears once updateInfo is null.
 */
@Composable
private fun AppDialogs(viewModel: MainViewModel) {
    val state = viewModel.uiState
    val update = state.updateInfo
    when {
        update != null -> AlertDialog(
            onDismissRequest = viewModel::dismissUpdate,
            title = { Text("发现新版本 ${update.version}") },
            text = {
                Column {
                    // One Text per changelog entry; an empty changelog leaves only the progress
                    // bar, if any.
                    update.changelog.forEach { Text(it) }
                    // While downloading, the confirm button is disabled, so a second tap cannot
                    // start another download.
                    if (state.isDownloadingUpdate) {
                        // The progress is a percentage: 45 becomes 0.45 of the bar. A null value
                        // means no progress is known yet, so the bar is indeterminate.
                        val progress = state.updateDownloadProgress
                        if (progress != null) {
                            LinearProgressIndicator(progress = { progress / 100f }, Modifier.padding(top = 12.dp))
                        } else {
                            LinearProgressIndicator(Modifier.padding(top = 12.dp))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::downloadAndInstallUpdate, enabled = !state.isDownloadingUpdate) { Text("下载并安装") }
            },
            dismissButton = {
                Column {
                    TextButton(onClick = viewModel::openUpdateDownloadPage) { Text("打开下载页") }
                    // The later button appears only when forceUpdate is false; a forced update
                    // shows only the download and download-page buttons.
                    if (!update.forceUpdate) TextButton(onClick = viewModel::dismissUpdate) { Text("稍后") }
                }
            },
        )
        // Confirming continues registration through confirmSameDeviceInvite. Cancel and tapping
        // outside both go to dismissSameDeviceInvite.
        state.showSameDeviceInviteDialog -> AlertDialog(
            onDismissRequest = viewModel::dismissSameDeviceInvite,
            title = { Text("同一设备的邀请码") },
            text = { Text("这个邀请码来自本设备，邀请奖励将不会生效。仍要继续注册吗？") },
            confirmButton = { TextButton(onClick = viewModel::confirmSameDeviceInvite) { Text("继续注册") } },
            dismissButton = { TextButton(onClick = viewModel::dismissSameDeviceInvite) { Text("取消") } },
        )
        // This notice shows only when neither an update nor a same-device warning is pending. The
        // same callback serves the button and tapping outside.
        state.transportNotice != null -> AlertDialog(
            onDismissRequest = viewModel::dismissTransportNotice,
            title = { Text("传输通道") },
            text = { Text(state.transportNotice) },
            confirmButton = { TextButton(onClick = viewModel::dismissTransportNotice) { Text("知道了") } },
        )
    }
}
