package com.pelrolio.anticensor

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.model.InviteClaimAs
import com.pelrolio.anticensor.model.formatRewardHours
import com.pelrolio.anticensor.service.AntiCensorVpnService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AntiCensorRepository()
    private val sessionStore = SessionStore(application)
    private var connectionHeartbeatJob: Job? = null
    private var inviteJob: Job? = null
    private var paymentStatusJob: Job? = null
    private var verificationCountdownJob: Job? = null

    fun onVpnServiceState(state: String, message: String, transport: String? = null) {
        if (state == "error") {
            Log.e("MainViewModel", "VPN service reported error: $message")
        } else {
            Log.i("MainViewModel", "VPN service state=$state message=$message")
        }
        // Captured before uiState is replaced, because the transport notice compares the new
        // transport against the one from before this event.
        val previousTransport = uiState.activeTransport
        val transportNotice = if (state == "connected") {
            when {
                // A UDP connection with no earlier transport means this first connection already
                // fell back from the default protocol.
                transport == "udp" && previousTransport == null ->
                    "GFW封锁了我们的IP，这一次连接已自动改用备用协议，速度和稳定性可能与平时略有不同"
                transport == "udp" && previousTransport != "udp" ->
                    "通道中断了，这一次连接已自动切换到其他协议"
                // Moving from UDP back to TCP means the default protocol works again.
                transport == "tcp" && previousTransport == "udp" ->
                    "通道已恢复，这一次连接已自动切回默认协议。"
                else -> null
            }
        } else {
            null
        }
        val stage = when (state) {
            "disconnected" -> ConnectionStage.IDLE
            "connected" -> ConnectionStage.CONNECTED
            "error" -> ConnectionStage.ERROR
            else -> uiState.connectionStage
        }
        // Only the sanitized text reaches the UI, while diagnostics.lastError keeps the raw
        // message.
        val displayMessage = if (state == "error") sanitizeErrorMessage(message) else message
        if (state == "error") {
            connectionHeartbeatJob?.cancel()
            connectionHeartbeatJob = null
            // Token and config are read before the copy below sets config to null. The release
            // coroutine then works on these captured values.
            val token = uiState.antiCensorToken
            val config = uiState.config
            if (config != null) viewModelScope.launch { releaseConnectionSession(token, config, "vpn service error") }
        }
        uiState = uiState.copy(
            statusMessage = if (state == "error") null else displayMessage,
            connectionStage = stage,
            errorMessage = if (state == "error") displayMessage else null,
            config = if (state == "error" || state == "disconnected") null else uiState.config,
            activeTransport = when (state) {
                "connected" -> transport ?: uiState.activeTransport
                "disconnected", "error" -> null
                else -> uiState.activeTransport
            },
            transportNotice = transportNotice ?: uiState.transportNotice,
            runtimeProfile = if (state == "error" || state == "disconnected") null else uiState.runtimeProfile,
            diagnostics = uiState.diagnostics.copy(
                lastError = if (state == "error") message else uiState.diagnostics.lastError,
                connectionDetail = message,
            ),
        )
    }

    fun onVpnPermissionDenied() {
        uiState = uiState.copy(
            connectionStage = ConnectionStage.IDLE,
            diagnostics = uiState.diagnostics.copy(connectionDetail = "用户拒绝了 VPN 授权"),
        )
        setMessage(error = "未授予 VPN 权限，无法连接。")
    }

    fun disconnect(context: Context) {
        connectionHeartbeatJob?.cancel()
        connectionHeartbeatJob = null
        val token = uiState.antiCensorToken
        val config = uiState.config
        // The session release runs asynchronously with the captured token and config, so the state
        // change below does not wait for the network.
        if (config != null) viewModelScope.launch { releaseConnectionSession(token, config, "user disconnect") }
        AntiCensorVpnService.disconnect(context)
        uiState = uiState.copy(
            connectionStage = ConnectionStage.IDLE,
            statusMessage = "连接已断开。",
            errorMessage = null,
            diagnostics = uiState.diagnostics.copy(
                connectionDetail = "已断开前台服务连接准备态",
            ),
        )
    }

    fun logout() {
        val token = uiState.antiCensorToken
        val config = uiState.config  // 登出前抓住连接信息，用于释放连接槽位
        verificationCountdownJob?.cancel()
        paymentStatusJob?.cancel()
        connectionHeartbeatJob?.cancel()
        connectionHeartbeatJob = null
        inviteJob?.cancel()
        // 登出时断开 VPN 并释放连接配额。
        if (config != null) {
            // Launched before clearSession and the state reset, which both drop the token and
            // config this call needs.
            viewModelScope.launch { releaseConnectionSession(token, config, "logout") }
            AntiCensorVpnService.disconnect(getApplication())
        }
        sessionStore.clearSession()
        // Replacing the whole state also clears the invite, config and diagnostics.
        uiState = AntiCensorUiState(false, statusMessage = "已退出登录。")
    }

    override fun onCleared() {
        paymentStatusJob?.cancel()
        verificationCountdownJob?.cancel()
        connectionHeartbeatJob?.cancel()
        super.onCleared()
    }

    // ─── App update ──────────────────────────────────────────────────────

    fun checkForUpdates(silent: Boolean = false) {
        // Skips a second check while one is still running.
        if (uiState.isCheckingUpdate) return
        viewModelScope.launch {
            uiState = uiState.copy(isCheckingUpdate = true)
            try {
                val update = repository.checkForUpdates()
                uiState = uiState.copy(availableUpdate = update, isCheckingUpdate = false)
            } catch (_: Exception) {
                // With silent set, a failure only clears the flag and shows nothing.
                uiState = uiState.copy(isCheckingUpdate = false)
                if (!silent) setMessage(error = "检查更新失败，请稍后重试。")
            }
        }
    }

    // ─── Invite ────────────────────────────────────────────────────────────────

    fun claimInvite(claimAs: InviteClaimAs) {
        val token = uiState.antiCensorToken ?: run { setMessage(error = "请先登录。"); return }
        val inv = uiState.invite ?: return
        // A value of zero or less means there are no hours to claim.
        if (inv.pendingHours <= 0) { setMessage(error = "没有可领取的返利。"); return }
        // If pointsPerDay is zero or less, rewards can only be claimed as days.
        if (claimAs == InviteClaimAs.POINTS && inv.pointsPerDay <= 0) {
            setMessage(error = "当前只能领取为天数。")
            return
        }
        runBusyTask("正在领取…") {
            val result = repository.claimInvite(token, claimAs)
            sessionStore.rememberLocalInviteCode(result.invite.code)
            uiState = uiState.copy(invite = result.invite, inviteError = null)
            loadDashboard(token)
            setMessage(
                if (claimAs == InviteClaimAs.POINTS) {
                    "已领取 ${result.claimedPoints} 积分"
                } else {
                    "已领取 ${formatRewardHours(result.claimedHours)}"
                },
            )
        }
    }
}
