package com.pelrolio.anticensor

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.ApiEndpointConfig
import com.pelrolio.anticensor.data.ConnectionDiagnostics
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.data.RuntimeConfigPreparer
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.model.DiagnosticsSnapshot
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AntiCensorRepository()
    private val sessionStore = SessionStore(application)
    private val deviceKeyStore = DeviceKeyStore(application)
    private val runtimeConfigPreparer = RuntimeConfigPreparer(application)
    private val connectionDiagnostics = ConnectionDiagnostics(application)
    private var paymentStatusJob: Job? = null
    private var verificationCountdownJob: Job? = null
    private var inviteCheckJob: Job? = null
    private var connectionHeartbeatJob: Job? = null
    private var inviteJob: Job? = null
    private var preferUdp = false
    private var pendingRegisterAfterConfirm = false
    private var confirmedSameDeviceInviteCode: String? = null
    private var pendingCodeVerifier: String? = null
    private var pendingSsoState: String? = null

    var uiState by mutableStateOf(AntiCensorUiState())
        private set

    init {
        ApiEndpointConfig.initialize(application)
        restoreSession()
        checkForUpdates(silent = false)
    }

    fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        uri.toString().let { callbackUrl ->
            if (uiState.diagnostics.lastCallbackUri == callbackUrl) return
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(lastCallbackUri = callbackUrl)
            )
        }
        // Only auth and purchase callbacks are handled. Any other host or path has already been
        // recorded as the last callback and is otherwise ignored.
        if (uri.host != "auth" || uri.path != "/callback") {
            if (uri.host == "purchase" && uri.path == "/callback") {
                setMessage("正在确认订单状态。")
                if (uiState.latestRechargeOrder != null) {
                    checkLatestRechargeOrder()
                } else {
                    refreshDashboard()
                }
            }
            return
        }
        val code = uri.getQueryParameter("code")
        val callbackState = uri.getQueryParameter("state")
        // The persisted verifier and state are the fallback when the in-memory values are gone,
        // for example after the process was recreated while the browser was open.
        val codeVerifier = pendingCodeVerifier ?: sessionStore.loadPendingSsoVerifier()
        val pendingState = pendingSsoState ?: sessionStore.loadPendingSsoState()
        // The SSO callback is only accepted when its state matches the pending login request.
        if (code.isNullOrBlank() || codeVerifier == null || !secureEquals(callbackState, pendingState)) {
            setMessage(error = "快速登录失败，请重试。")
            return
        }
        // Pending SSO data is cleared before the exchange starts, so the same verifier and state
        // cannot be used by a second callback.
        pendingCodeVerifier = null
        pendingSsoState = null
        sessionStore.clearPendingSso()
        exchangeSsoCode(code = code, codeVerifier = codeVerifier)
    }

    fun switchScreen(screen: AppScreen) {
        uiState = uiState.copy(screen = screen)
        if (screen == AppScreen.INVITE) {
            uiState.antiCensorToken?.let { refreshInviteSilently(it) }
        }
    }

    fun runConnectionCheck() {
        // Only one check runs at a time. A second call while one is running does nothing.
        if (uiState.connectionCheck.isRunning) {
            return
        }
        // The snapshot is taken before isRunning is set, so the diagnostics see the state as it
        // was when the check was requested.
        val snapshot = uiState
        uiState = uiState.copy(
            connectionCheck = uiState.connectionCheck.copy(
                isRunning = true,
                summary = "正在检查连接…"
            ),
            adminError = null
        )
        viewModelScope.launch {
            val completed = runCatching { connectionDiagnostics.run(snapshot) }
                .getOrElse { error ->
                    ConnectionCheckSnapshot(
                        isRunning = false,
                        timeText = Instant.now().toString(),
                        success = false,
                        summary = "检查失败",
                        report = buildString {
                            appendLine("检查失败")
                            append(error.javaClass.simpleName)
                            append(": ")
                            append(error.message ?: "无详细信息")
                        }
                    )
                }
            // Fresh uiState is read here rather than the snapshot, so edits made during the check
            // are kept. lastError changes only when success is explicitly false; a null success
            // leaves it alone.
            uiState = uiState.copy(
                connectionCheck = completed,
                connectionStatus = completed.summary,
                diagnostics = uiState.diagnostics.copy(
                    lastError = if (completed.success == false) completed.summary
                        else uiState.diagnostics.lastError,
                    lastCheck = completed.summary
                )
            )
        }
    }

    fun copyConnectionCheckReport() {
        val report = uiState.connectionCheck.report
        // A blank report means no check has produced output yet.
        if (report.isNullOrBlank()) {
            setMessage(error = "请先运行连接检查。")
            return
        }
        val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Ninan AntiCensor 连接诊断", report))
        setMessage("报告已复制。")
    }

    fun switchAuthMode(mode: AuthMode) {
        if (mode == uiState.authMode) {
            return
        }
        uiState = uiState.copy(authMode = mode, message = null)
    }

    fun updateUsername(value: String) {
        // Editing any field clears the message so an earlier error does not linger.
        uiState = uiState.copy(username = value, message = null)
    }

    fun updatePassword(value: String) {
        uiState = uiState.copy(password = value, message = null)
    }

    fun updateRegisterUsername(value: String) {
        uiState = uiState.copy(registerUsername = value, message = null)
    }

    fun updateRegisterNickname(value: String) {
        uiState = uiState.copy(registerNickname = value, message = null)
    }

    fun updateRegisterEmail(value: String) {
        uiState = uiState.copy(registerEmail = value, message = null)
    }

    fun updateRegisterCode(value: String) {
        uiState = uiState.copy(registerCode = value, message = null)
    }

    fun updateRegisterPassword(value: String) {
        uiState = uiState.copy(registerPassword = value, message = null)
    }

    companion object {
        private const val TAG = "MainViewModel"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val UPDATE_DOWNLOAD_DIR = "updates"
        private const val PAYMENT_CONFIRM_CHECK_EVERY = 4
        private const val PAYMENT_WATCH_INTERVAL_MS = 4_000L
        /**
         * 5 × 60,000 = 300,000 ms, which is 75 intervals of PAYMENT_WATCH_INTERVAL_MS.
         */
        private const val PAYMENT_WATCH_TIMEOUT_MS = 5 * 60_000L
        private const val INVITE_CODE_LENGTH = 8
        private const val NODE_AUTHORIZE_LENIENT_TIMEOUT_MS = 8_000L
        private const val INVITE_INVALID_TEXT = "邀请码无效"
        private const val LOGIN_CREDENTIALS_INVALID_TEXT = "账号或密码错误"
    }
}
