/*
 * Holds the client's whole screen state in one Compose state value and drives its user flows:
 * password, registration and PKCE single sign-on login, dashboard loading, invites, payments and
 * point purchases, VPN connection sessions and app updates. Public methods check input on the spot
 * and hand network work to runBusyTask, which runs it on viewModelScope, shows a busy overlay and
 * turns failures into user-facing text. Server data enters the state through loadDashboard, which
 * loads its sections in parallel with retries, keeps old values for failed sections and logs the
 * user out on a 401. A connection session created on the server is released on failed startup, VPN
 * error, disconnect and logout. The long-running jobs (payment watcher, heartbeat, countdown,
 * invite checks) sit in fields, so a new run cancels the previous one.
 */
package com.pelrolio.anticensor

import android.app.Application
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.ApiEndpointConfig
import com.pelrolio.anticensor.data.ApiRequestException
import com.pelrolio.anticensor.data.ConnectionDiagnostics
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.data.ErrorReportService
import com.pelrolio.anticensor.data.GeoFallback
import com.pelrolio.anticensor.data.RuntimeConfigPreparer
import com.pelrolio.anticensor.data.SessionPayload
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AntiCensorConfig
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.AppUpdateInfo
import com.pelrolio.anticensor.model.AuthField
import com.pelrolio.anticensor.model.AuthFormError
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.model.DiagnosticsSnapshot
import com.pelrolio.anticensor.model.InviteClaimAs
import com.pelrolio.anticensor.model.PreparedRuntimeProfile
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.RechargeOrderSummary
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.model.formatRewardHours
import com.pelrolio.anticensor.model.normalizeInviteCode
import com.pelrolio.anticensor.service.AntiCensorVpnService
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.math.pow
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Extends AndroidViewModel so it can reach system services (clipboard, connectivity, downloads,
 * toasts) and start activities through the application context. Methods that take a Context use
 * that context instead to launch payment or login screens.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private, so other code in this module that is handed this view model
     * can reach the repository and the two stores. The device key store also supplies the hardware
     * hash sent with invite checks, invite binding and sighting reports.
     */
    internal val repository = AntiCensorRepository()
    internal val sessionStore = SessionStore(application)
    internal val deviceKeyStore = DeviceKeyStore(application)
    private val runtimeConfigPreparer = RuntimeConfigPreparer(application)
    private val connectionDiagnostics = ConnectionDiagnostics(application)
    /**
     * Each background job is kept in a field so that starting a new run cancels the old one.
     * onCleared cancels the payment watcher, countdown and heartbeat, and a confirmed payment
     * cancels paymentStatusJob so no second success toast follows.
     */
    private var paymentStatusJob: Job? = null
    private var verificationCountdownJob: Job? = null
    private var inviteCheckJob: Job? = null
    /**
     * Internal, and reset to null wherever it is cancelled (VPN error, disconnect, logout), so a
     * null value means no heartbeat loop is expected to be running.
     */
    internal var connectionHeartbeatJob: Job? = null
    private var inviteJob: Job? = null
    /**
     * Reset to false at the start of each connect and read by persistConfigArtifacts when the
     * runtime profile is built. Being internal, other module code can change it before the profile
     * is built again.
     */
    internal var preferUdp = false
    /**
     * True only while a submitted registration is paused waiting for the same-device dialog.
     * confirmSameDeviceInvite reads and clears it to decide whether to resume registration.
     */
    private var pendingRegisterAfterConfirm = false
    /**
     * The invite code the user accepted in the same-device dialog. While the form still holds this
     * code, neither the background check nor a submitted registration asks again.
     */
    private var confirmedSameDeviceInviteCode: String? = null
    /**
     * The PKCE verifier and state are kept here and also persisted through the session store.
     * handleIntent falls back to the stored copies when these fields are null, so the callback can
     * still be checked by a newly created view model.
     */
    private var pendingCodeVerifier: String? = null
    private var pendingSsoState: String? = null

    /**
     * All screen state lives in this one immutable value, and every change replaces it with a copy
     * that Compose observes. Writes are limited to this module.
     */
    var uiState by mutableStateOf(AntiCensorUiState())
        internal set

    init {
        // Endpoint configuration is set up before restoreSession, because a restored session
        // refreshes the dashboard over the network right away. The update check then runs in
        // non-silent mode.
        ApiEndpointConfig.initialize(application)
        restoreSession()
        checkForUpdates(silent = false)
    }

    /**
     * Handles deep links delivered to the activity. The URI string is compared with the last one
     * recorded in diagnostics, so the same link delivered again does nothing. It is recorded
     * before any routing, so unknown links are remembered as well.
     */
    fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        uri.toString().let { callbackUrl ->
            if (uiState.diagnostics.lastCallbackUri == callbackUrl) return
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(lastCallbackUri = callbackUrl)
            )
        }
        // Only the auth/callback link goes on to the login exchange. A purchase/callback link
        // checks the latest known order if there is one and otherwise reloads the dashboard. Any
        // other link is ignored after being recorded.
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
        // In-memory values take priority. The persisted ones cover the case where this instance
        // was created after quick login had started.
        val codeVerifier = pendingCodeVerifier ?: sessionStore.loadPendingSsoVerifier()
        val pendingState = pendingSsoState ?: sessionStore.loadPendingSsoState()
        // The SSO callback is only accepted when its state matches the pending login request.
        if (code.isNullOrBlank() || codeVerifier == null || !secureEquals(callbackState, pendingState)) {
            setMessage(error = "快速登录失败，请重试。")
            return
        }
        // Pending values are wiped before the exchange starts, so a later callback finds no
        // verifier and fails instead of exchanging a code again.
        pendingCodeVerifier = null
        pendingSsoState = null
        sessionStore.clearPendingSso()
        exchangeSsoCode(code = code, codeVerifier = codeVerifier)
    }

    /**
     * Switching to the invite screen also reloads invite data in the background when logged in.
     * Other screens change only currentScreen.
     */
    fun switchScreen(screen: AppScreen) {
        uiState = uiState.copy(currentScreen = screen)
        if (screen == AppScreen.INVITE) {
            uiState.antiCensorToken?.let { refreshInviteSilently(it) }
        }
    }

    fun runConnectionCheck() {
        // A check that is already running is left alone, so repeated taps do not start parallel
        // diagnostics.
        if (uiState.connectionCheck.isRunning) {
            return
        }
        // The state is captured before isRunning is set, so the diagnostics see the state as it
        // was when the user started the check.
        val snapshot = uiState
        uiState = uiState.copy(
            connectionCheck = uiState.connectionCheck.copy(
                isRunning = true,
                summary = "正在检查连接…"
            ),
            errorMessage = null
        )
        viewModelScope.launch {
            // Any exception from the diagnostics becomes a failed snapshot whose report holds the
            // exception class and message. The UI therefore leaves the running state through the
            // same path as a normal result.
            val completed = runCatching { connectionDiagnostics.run(snapshot) }
                .getOrElse { error ->
                    ConnectionCheckSnapshot(
                        isRunning = false,
                        lastRunAt = Instant.now().toString(),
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
            // The summary becomes both the status line and lastAction. lastError is overwritten
            // only when success is explicitly false, so a null success keeps the previous error.
            uiState = uiState.copy(
                connectionCheck = completed,
                statusMessage = completed.summary,
                diagnostics = uiState.diagnostics.copy(
                    lastError = if (completed.success == false) completed.summary
                        else uiState.diagnostics.lastError,
                    lastAction = completed.summary
                )
            )
        }
    }

    fun copyConnectionCheckReport() {
        val report = uiState.connectionCheck.report
        // Nothing is copied until a check has produced a non-blank report.
        if (report.isNullOrBlank()) {
            setMessage(error = "请先运行连接检查。")
            return
        }
        val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Ninan AntiCensor 连接诊断", report))
        setMessage("报告已复制。")
    }

    fun switchAuthMode(mode: AuthMode) {
        // Choosing the current mode again changes nothing. A real switch clears the banner error
        // but keeps whatever was typed in both forms.
        if (mode == uiState.authMode) {
            return
        }
        uiState = uiState.copy(authMode = mode, errorMessage = null)
    }

    /**
     * Each field setter stores the raw text and clears the banner error, so an old error
     * disappears once the user edits. Trimming happens only when the form is submitted.
     */
    fun updateUsername(value: String) {
        uiState = uiState.copy(usernameOrEmail = value, errorMessage = null)
    }

    fun updatePassword(value: String) {
        uiState = uiState.copy(password = value, errorMessage = null)
    }

    fun updateRegisterUsername(value: String) {
        uiState = uiState.copy(registerUsername = value, errorMessage = null)
    }

    fun updateRegisterNickname(value: String) {
        uiState = uiState.copy(registerNickname = value, errorMessage = null)
    }

    fun updateRegisterEmail(value: String) {
        uiState = uiState.copy(registerEmail = value, errorMessage = null)
    }

    fun updateRegisterCode(value: String) {
        uiState = uiState.copy(registerCode = value, errorMessage = null)
    }

    fun updateRegisterPassword(value: String) {
        uiState = uiState.copy(registerPassword = value, errorMessage = null)
    }

    /**
     * Result of checking an invite code during registration. SAME_DEVICE means this device has
     * seen the code itself, either in the local store or per the server's precheck, and the user
     * must confirm before it is used.
     */
    private enum class InviteCodeCheck {
        OK,
        INVALID,
        SAME_DEVICE,
    }

    fun updateRegisterInviteCode(value: String) {
        // Input is normalized first, and an unchanged result returns early. Repeating identical
        // text therefore neither restarts the server check nor clears an existing error.
        val code = normalizeInviteCode(value)
        if (code == uiState.registerInviteCode) return
        uiState = uiState.copy(
            errorMessage = null,
            registerInviteCode = code,
            registerInviteError = null,
        )
        // A complete code is checked in the background; a newer input cancels the running check.
        if (code.length == INVITE_CODE_LENGTH && code != confirmedSameDeviceInviteCode) {
            inviteCheckJob?.cancel()
            inviteCheckJob = viewModelScope.launch {
                when (checkRegisterInviteCode(code)) {
                    InviteCodeCheck.SAME_DEVICE -> {
                        // The result is applied only if the field still holds the checked code,
                        // since the user may have edited it while the request ran.
                        if (uiState.registerInviteCode == code) {
                            // A dialog raised while typing must not start registration when
                            // confirmed, so the resume flag is cleared.
                            pendingRegisterAfterConfirm = false
                            uiState = uiState.copy(showSameDeviceInviteDialog = true)
                        }
                    }
                    InviteCodeCheck.INVALID -> {
                        if (uiState.registerInviteCode == code) {
                            uiState = uiState.copy(registerInviteError = "\u9080\u8bf7\u7801\u65e0\u6548")
                        }
                    }
                    InviteCodeCheck.OK -> Unit
                }
            }
        }
    }

    /**
     * Looks in the local list of codes this device has seen before asking the server. A code found
     * there is reported as same-device without any request.
     */
    private suspend fun checkRegisterInviteCode(code: String): InviteCodeCheck {
        if (sessionStore.loadLocalInviteCodes().contains(code)) {
            return InviteCodeCheck.SAME_DEVICE
        }
        // A failed server precheck does not block registration.
        val precheck = runCatching {
            repository.precheckInvite(code, deviceKeyStore.hardwareHash())
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.w(TAG, "Invite precheck failed, fall back to local codes", error)
        }.getOrNull() ?: return InviteCodeCheck.OK
        // An invalid code wins over the same-device flag. For example, valid=false together with
        // sameDevice=true yields INVALID.
        return when {
            !precheck.valid -> InviteCodeCheck.INVALID
            precheck.sameDevice -> InviteCodeCheck.SAME_DEVICE
            else -> InviteCodeCheck.OK
        }
    }

    fun updateInviteBindInput(value: String) {
        // Uses the same normalization as the register field. Editing clears the inline bind error
        // so it does not stay next to new input.
        val code = normalizeInviteCode(value)
        if (code == uiState.inviteBindInput) return
        uiState = uiState.copy(inviteBindInput = code, inviteBindError = null)
    }

    fun updateRechargePointsInput(value: String) {
        // Non-digits are dropped and the length is capped at six, so the later toIntOrNull cannot
        // overflow. For example, "12a34" is stored as "1234".
        uiState = uiState.copy(rechargePointsInput = value.filter { it.isDigit() }.take(6))
    }

    fun updatePurchaseDaysInput(value: String) {
        // Keeps at most four digits, so day counts stay below 10000 before the range check in
        // purchaseDays.
        uiState = uiState.copy(purchaseDaysInput = value.filter { it.isDigit() }.take(4))
    }

    fun updateManualOrderNoInput(value: String) {
        // Trimmed and capped at 64 characters as typed; checkManualOrder trims again before use.
        uiState = uiState.copy(manualOrderNoInput = value.trim().take(64))
    }

    fun updateRechargeChannel(value: String) {
        // Only the two channel values are accepted. Anything else is ignored without a message.
        if (value != "alipay" && value != "wxpay") return
        uiState = uiState.copy(rechargeChannel = value)
    }

    fun updatePlanPurchaseMethod(value: String) {
        // Points purchases are handled locally by purchasePlan, and the other two values create a
        // payment order. Unknown values leave the method unchanged.
        when (value) {
            "alipay", "wxpay", "points" -> Unit
            else -> return
        }
        uiState = uiState.copy(planPurchaseMethod = value)
    }

    fun setProxyMode(mode: ProxyMode) {
        uiState = uiState.copy(proxyMode = mode)
    }

    fun setTrafficMode(mode: TrafficMode) {
        uiState = uiState.copy(trafficMode = mode)
    }

    fun selectNode(nodeId: String) {
        uiState = uiState.copy(selectedNodeId = nodeId)
    }

    /**
     * Choosing nodes by hand drops any selected route, because connecting uses either a route or a
     * manual entry and exit pair. If the new entry equals the current exit, the exit is cleared:
     * with entry A and exit B, picking entry B gives entry B and no exit.
     */
    fun selectEntryNode(nodeId: String) {
        val exitNodeId = uiState.multiHopExitNodeId
        uiState = uiState.copy(
            selectedRouteId = null,
            multiHopEntryNodeId = nodeId,
            multiHopExitNodeId = if (exitNodeId == nodeId) null else exitNodeId,
        )
    }

    /**
     * Mirror of selectEntryNode: an entry equal to the new exit is cleared, so entry and exit
     * never point at the same node.
     */
    fun selectExitNode(nodeId: String) {
        val entryNodeId = uiState.multiHopEntryNodeId
        uiState = uiState.copy(
            selectedRouteId = null,
            multiHopEntryNodeId = if (entryNodeId == nodeId) null else entryNodeId,
            multiHopExitNodeId = nodeId,
        )
    }

    fun selectRoute(routeId: String) {
        // An id not found in the list is still selected. Only a known route marked unavailable is
        // refused, with its reason or a default text appended to the error.
        val route = uiState.routes.firstOrNull { it.id == routeId }
        if (route != null && !route.available) {
            setMessage(
                error = "\u7ebf\u8def\u6682\u4e0d\u53ef\u7528\uff1a" +
                    (route.unavailableReason ?: "\u8bf7\u7a0d\u540e\u518d\u8bd5"),
            )
            return
        }
        // A route replaces any hand-picked entry and exit nodes.
        uiState = uiState.copy(
            selectedRouteId = routeId,
            multiHopEntryNodeId = null,
            multiHopExitNodeId = null,
        )
    }

    /**
     * Starts PKCE single sign-on in an external app. The state comes from 24 random bytes (32
     * base64url characters) and the verifier from 32 bytes (43 characters). Both are saved before
     * the app opens so handleIntent can verify the return.
     */
    fun launchQuickLogin(context: Context) {
        val state = randomUrlSafe(24)
        val codeVerifier = randomUrlSafe(32)
        // PKCE S256 challenge: base64url(SHA-256(verifier)) without padding.
        val codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)),
        )
        pendingSsoState = state
        pendingCodeVerifier = codeVerifier
        sessionStore.savePendingSso(state, codeVerifier)
        val uri = Uri.parse(
            "examplehub://auth/authorize?clientId=YOUR_CLIENT_ID&redirectUri=" +
                Uri.encode("exampleclient://auth/callback") +
                "&state=" + Uri.encode(state) +
                "&codeChallenge=" + Uri.encode(codeChallenge) +
                "&codeChallengeMethod=S256",
        )
        try {
            // NEW_TASK lets the link open even when the context is not an activity. Only a missing
            // handler is caught; the pending values stay stored, and the next launch overwrites
            // them.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            uiState = uiState.copy(
                statusMessage = "\u8bf7\u5728 ExampleHub \u5b8c\u6210\u767b\u5f55\u540e\u8fd4\u56de\u3002",
                errorMessage = null,
            )
        } catch (e: ActivityNotFoundException) {
            uiState = uiState.copy(
                errorMessage = "\u672a\u5b89\u88c5 ExampleHub\uff0c\u8bf7\u4f7f\u7528\u8d26\u53f7\u5bc6\u7801\u767b\u5f55\u3002",
            )
        }
    }

    fun sendRegisterCode() {
        // The email is trimmed and checked locally first. A blank value is reported on the email
        // field without a request.
        val email = uiState.registerEmail.trim()
        if (email.isBlank()) {
            showAuthError(AuthFormError("\u8bf7\u5148\u8f93\u5165\u90ae\u7bb1", AuthField.EMAIL))
            return
        }
        // On failure, registerFieldError is tried first. Failing that, any 400 or 409 response is
        // pinned to the email field, and other failures fall back to the banner.
        runBusyTask(
            busyMessage = "\u6b63\u5728\u53d1\u9001\u9a8c\u8bc1\u7801\u2026",
            onError = { message, error ->
                val fieldError = registerFieldError(error) ?: error.findApiRequestException()?.let {
                    if (it.statusCode == 400 || it.statusCode == 409) {
                        AuthFormError(message, AuthField.EMAIL)
                    } else {
                        null
                    }
                }
                showFieldErrorOrMessage(message, fieldError)
            },
        ) {
            repository.sendVerificationCode(email)
            // The countdown starts only after the send request succeeded, so a failed send starts
            // no countdown.
            startVerificationCountdown()
            setMessage("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u3002")
        }
    }

    fun registerAccount() {
        // Skips the same-device question when the user already accepted it for the code now in the
        // form.
        submitRegistration(skipSameDeviceCheck = uiState.registerInviteCode == confirmedSameDeviceInviteCode)
    }

    fun confirmSameDeviceInvite() {
        // Records the accepted code before closing the dialog, so later checks for the same code
        // are skipped.
        confirmedSameDeviceInviteCode = uiState.registerInviteCode
        uiState = uiState.copy(
            showSameDeviceInviteDialog = false,
        )
        // The flag is read and cleared before resuming, so one confirmation resumes at most one
        // registration.
        val shouldContinue = pendingRegisterAfterConfirm
        pendingRegisterAfterConfirm = false
        if (shouldContinue) {
            submitRegistration(skipSameDeviceCheck = true)
        }
    }

    fun dismissSameDeviceInvite() {
        // Declining empties the invite field, so a later registration runs without any invite.
        pendingRegisterAfterConfirm = false
        uiState = uiState.copy(
            showSameDeviceInviteDialog = false,
            registerInviteCode = "",
        )
    }

    /**
     * Checks the fields in a fixed order and reports only the first problem: a username of at
     * least 3 characters, a nickname, an email, a code, then a password of at least 8. The
     * password is not trimmed, so spaces count toward its length.
     */
    private fun submitRegistration(skipSameDeviceCheck: Boolean) {
        val username = uiState.registerUsername.trim()
        val nickname = uiState.registerNickname.trim()
        val email = uiState.registerEmail.trim()
        val code = uiState.registerCode.trim()
        val password = uiState.registerPassword
        val inviteCode = normalizeInviteCode(uiState.registerInviteCode)
        when {
            username.length < 3 -> {
                showAuthError(AuthFormError("\u7528\u6237\u540d\u81f3\u5c11 3 \u4e2a\u5b57\u7b26", AuthField.USERNAME))
                return
            }

            nickname.isBlank() -> {
                showAuthError(AuthFormError("\u8bf7\u586b\u5199\u6635\u79f0", AuthField.NICKNAME))
                return
            }

            email.isBlank() -> {
                showAuthError(AuthFormError("\u8bf7\u586b\u5199\u90ae\u7bb1", AuthField.EMAIL))
                return
            }

            code.isBlank() -> {
                showAuthError(AuthFormError("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", AuthField.CODE))
                return
            }

            password.length < 8 -> {
                showAuthError(AuthFormError("\u5bc6\u7801\u81f3\u5c11 8 \u4f4d", AuthField.PASSWORD))
                return
            }
        }

        // An empty invite means none. One to three characters are rejected locally, while four or
        // more go on to the server.
        if (inviteCode.isNotEmpty() && inviteCode.length < 4) {
            uiState = uiState.copy(registerInviteError = "\u9080\u8bf7\u7801\u65e0\u6548")
            // Clears both banner messages so the inline invite error is the only feedback.
            setMessage()
            return
        }

        runBusyTask(
            busyMessage = "\u6b63\u5728\u6ce8\u518c\u2026",
            onError = { message, error ->
                showFieldErrorOrMessage(message, registerFieldError(error))
            },
        ) {
            // Computed once and used for both the precheck and the invite binding.
            val deviceHash = deviceKeyStore.hardwareHash()
            if (inviteCode.isNotEmpty() && !skipSameDeviceCheck) {
                val usedLocalInviteCode = inviteCode in sessionStore.loadLocalInviteCodes()
                // A code already on the local list skips the server precheck. A failed precheck is
                // logged and becomes null instead of failing registration.
                val invitePrecheck = if (!usedLocalInviteCode) {
                    try {
                        repository.precheckInvite(inviteCode, deviceHash)
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        Log.w(TAG, "Invite precheck failed, fall back to local codes", e)
                        null
                    }
                } else {
                    null
                }
                // Confirmation is needed when the server reports the same device, or when there is
                // no server result and the code is local. A local code never gets a server result,
                // so it always lands in the second case.
                val shouldConfirmSameDeviceInvite = invitePrecheck?.sameDevice == true ||
                    (invitePrecheck == null && usedLocalInviteCode)
                // Without a precheck result, an invite error already shown still blocks registration.
                if ((invitePrecheck?.valid == false) ||
                    (invitePrecheck == null && !usedLocalInviteCode && uiState.registerInviteError != null)
                ) {
                    uiState = uiState.copy(registerInviteError = "\u9080\u8bf7\u7801\u65e0\u6548")
                    setMessage()
                    return@runBusyTask
                }
                // Registration pauses here without an error. Because the flag is set,
                // confirmSameDeviceInvite resumes it.
                if (shouldConfirmSameDeviceInvite) {
                    pendingRegisterAfterConfirm = true
                    uiState = uiState.copy(
                        showSameDeviceInviteDialog = true,
                    )
                    setMessage()
                    return@runBusyTask
                }
            }

            // The account is created first. Binding then runs with the new token, and a bind
            // failure is kept as text instead of undoing the registration.
            val payload = repository.register(username, nickname, email, password, code)
            val bindFailureMessage = if (inviteCode.isNotEmpty()) {
                try {
                    repository.bindInvite(payload.token, inviteCode, deviceHash)
                    null
                } catch (e: Throwable) {
                    // Cancellation still propagates so the whole task stops. Any other failure
                    // becomes user-facing text.
                    if (e is CancellationException) throw e
                    Log.w(TAG, "Invite bind after register failed", e)
                    userFacingError(e)
                }
            } else {
                null
            }

            // The session is stored and the dashboard loaded before the form is reset to login
            // mode with its secrets cleared.
            onSessionReady(
                session = payload,
                usedQuickLogin = false,
                sessionMethod = "\u6ce8\u518c\u767b\u5f55",
                successMessage = "\u6ce8\u518c\u6210\u529f\uff0c\u5df2\u767b\u5f55\u3002",
            )
            uiState = uiState.copy(
                authMode = AuthMode.LOGIN,
                registerCode = "",
                registerPassword = "",
                registerInviteCode = "",
                registerInviteError = null,
            )
            // A bind failure is shown in the error banner after the success message has been set;
            // with no failure the success message stays.
            if (bindFailureMessage != null) {
                setMessage(
                    null,
                    "\u6ce8\u518c\u6210\u529f\uff0c\u9080\u8bf7\u7801\u672a\u7ed1\u5b9a\uff1a$bindFailureMessage",
                )
            }
        }
    }

    fun loginWithPassword() {
        val usernameOrEmail = uiState.usernameOrEmail.trim()
        val password = uiState.password
        // The account field is reported before the password when both are empty.
        if (usernameOrEmail.isBlank() || password.isBlank()) {
            showAuthError(
                if (usernameOrEmail.isBlank()) {
                    AuthFormError("请输入用户名或邮箱", AuthField.ACCOUNT)
                } else {
                    AuthFormError("请输入密码", AuthField.PASSWORD)
                }
            )
            return
        }

        // Login failures use their own error mapper for the banner text, and loginFieldError
        // decides whether the error goes on a form field instead.
        runBusyTask(
            busyMessage = "正在登录…",
            errorMapper = LoginFailureFormatter(this),
            onError = { text, throwable ->
                showFieldErrorOrMessage(text, loginFieldError(throwable))
            }
        ) {
            val payload = repository.loginWithPassword(usernameOrEmail, password)
            onSessionReady(payload, false, sessionMethod = "账号密码登录", successMessage = "登录成功。")
        }
    }

    fun refreshDashboard() {
        // Does nothing while logged out.
        val token = uiState.antiCensorToken ?: return
        runBusyTask("正在刷新…") {
            loadDashboard(token)
            // A refused session is cleared by loadDashboard, which leaves its own message.
            if (uiState.antiCensorToken != null) setMessage("已刷新。")
        }
    }

    fun createRechargeOrder(context: Context) {
        // Token and point count are read before launching, so edits made during the request do not
        // change the order.
        val token = uiState.antiCensorToken ?: run {
            setMessage(error = "请先登录。")
            return
        }
        // Zero, empty and non-numeric input are rejected; for example "0" fails takeIf.
        val points = uiState.rechargePointsInput.toIntOrNull()?.takeIf { it > 0 } ?: run {
            setMessage(error = "请输入正确的充值积分数量。")
            return
        }
        runBusyTask("正在创建订单…") {
            val order = repository.createRechargeOrder(
                token = token,
                points = points,
                channel = uiState.rechargeChannel
            )
            // The order is stored as the latest order before the payment page opens, because the
            // watcher stops as soon as latestRechargeOrder points at a different order.
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(
                    lastAction = "已创建充值订单 ${order.outTradeNo}"
                ),
                latestRechargeOrder = order,
                isPaymentWatching = true,
                paymentWatchOutTradeNo = order.outTradeNo
            )
            val opened = openPayment(context, order)
            // The watcher starts even if no payment page could be opened; in that case openPayment
            // has already set its own message.
            startPaymentStatusWatcher(order)
            if (opened) {
                setMessage("订单已创建，支付完成后会自动提示。")
            }
        }
    }

    fun openLatestRechargePayment(context: Context) {
        // Reopens the payment page for the stored order without creating a new one.
        val order = uiState.latestRechargeOrder ?: run {
            setMessage(error = "没有可用的订单。")
            return
        }
        openPayment(context, order)
    }

    fun checkLatestRechargeOrder() {
        val token = uiState.antiCensorToken ?: run {
            setMessage(error = "请先登录。")
            return
        }
        val order = uiState.latestRechargeOrder ?: run {
            setMessage(error = "没有待确认的订单。")
            return
        }
        runBusyTask("正在确认到账…") {
            // The check endpoint decides whether the order is paid. Only when it is not is the
            // order detail fetched to show its current status.
            val paymentCheck = repository.checkRechargeOrder(token, order.outTradeNo)
            if (!paymentCheck.paid) {
                val orderDetail = repository.getRechargeOrder(token, order.outTradeNo)
                uiState = uiState.copy(
                    diagnostics = uiState.diagnostics.copy(
                        lastAction = "检查充值订单 ${order.outTradeNo}，状态 ${orderDetail.status}"
                    ),
                    latestRechargeOrder = order.copy(status = orderDetail.status)
                )
                // Returns setMessage's Unit as the task result, ending the task with the server's
                // message or a default.
                return@runBusyTask setMessage(paymentCheck.message ?: "订单尚未到账。")
            }
            // The dashboard is reloaded before the watcher is cancelled and the order marked paid,
            // so the balances on screen are fresh when the success toast appears.
            loadDashboard(token)
            paymentStatusJob?.cancel()
            // A paid order no longer needs to be opened automatically.
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(
                    lastAction = "充值订单 ${order.outTradeNo} 已到账"
                ),
                latestRechargeOrder = order.copy(status = "paid"),
                isPaymentWatching = false,
                paymentWatchOutTradeNo = null
            )
            setMessage(paymentSuccessMessage(order.orderType))
            showPaymentSuccessToast(order.orderType)
        }
    }

    fun purchasePlan(planId: String) {
        val token = uiState.antiCensorToken ?: run {
            setMessage(null, "请先登录。")
            return
        }
        // The plan must be in the last loaded list; a stale id asks the user to refresh.
        val plan = uiState.plans.firstOrNull { it.id == planId } ?: run {
            setMessage(null, "套餐不存在，请刷新后重试。")
            return
        }
        if (uiState.planPurchaseMethod == "points") {
            // A points price of zero or less means the plan cannot be bought with points. The
            // balance comes from the cached user, and a missing user counts as 0 points.
            if (plan.pointsPrice <= 0) {
                setMessage(null, "该套餐不支持积分购买。")
                return
            }
            val balance = uiState.user?.points ?: 0
            if (balance < plan.pointsPrice) {
                setMessage(null, "积分不足，需要 ${plan.pointsPrice} 积分。")
                return
            }
            runBusyTask("正在购买…") {
                // After buying, the dashboard is reloaded and the user is taken to the home
                // screen.
                repository.purchasePlan(token, planId)
                loadDashboard(token)
                uiState = uiState.copy(
                    currentScreen = AppScreen.HOME,
                    diagnostics = uiState.diagnostics.copy(
                        lastAction = "已使用 ${plan.pointsPrice} 积分购买 ${plan.name}"
                    )
                )
                setMessage("购买成功。", null)
            }
            return
        }
        // Other purchase methods create a payment order and wait for it to be paid.
        runBusyTask("正在创建订单…") {
            // For the payment channels the order is created on the server, opened with the
            // application context and watched like a recharge order.
            val order = repository.createAntiCensorPlanOrder(token, planId, uiState.planPurchaseMethod)
            uiState = uiState.copy(
                latestRechargeOrder = order,
                isPaymentWatching = true,
                paymentWatchOutTradeNo = order.outTradeNo,
                diagnostics = uiState.diagnostics.copy(lastAction = "已创建 VPN 套餐订单 ${order.outTradeNo}")
            )
            val opened = openPayment(getApplication(), order)
            startPaymentStatusWatcher(order)
            if (opened) {
                setMessage("订单已创建，支付完成后自动生效。", null)
            }
        }
    }

    /**
     * Checks the day count against the server's purchase settings and the cost against the cached
     * balance before any request. For example, with minDays 1, maxDays 365 and 10 points per day,
     * 30 days cost 300 points, and a balance of 250 is refused locally.
     */
    fun purchaseDays() {
        val token = uiState.antiCensorToken ?: run {
            setMessage(null, "请先登录。")
            return
        }
        val days = uiState.purchaseDaysInput.toIntOrNull()
        val settings = uiState.purchaseSettings
        if (days == null || days < settings.minDays || days > settings.maxDays) {
            setMessage(null, "购买天数需在 ${settings.minDays} 到 ${settings.maxDays} 天之间。")
            return
        }
        // A price per day of zero or less means buying days with points is switched off.
        if (settings.pointsPerDay <= 0) {
            setMessage(null, "积分按天购买暂未开放。")
            return
        }
        val pointsCost = days * settings.pointsPerDay
        val balance = uiState.user?.points ?: 0
        if (balance < pointsCost) {
            setMessage(null, "积分不足，需要 $pointsCost 积分。")
            return
        }
        runBusyTask("正在购买…") {
            repository.purchaseDays(token, days)
            loadDashboard(token)
            uiState = uiState.copy(
                currentScreen = AppScreen.HOME,
                diagnostics = uiState.diagnostics.copy(
                    lastAction = "已使用 $pointsCost 积分购买 $days 天 VPN 时长"
                )
            )
            setMessage("购买成功。", null)
        }
    }

    fun checkManualOrder() {
        // Recovers an order from a number typed by the user, using the same check endpoint as
        // order confirmation.
        val token = uiState.antiCensorToken ?: run {
            setMessage(null, "请先登录。")
            return
        }
        val orderNo = uiState.manualOrderNoInput.trim()
        if (orderNo.isBlank()) {
            setMessage(null, "请输入订单号。")
            return
        }
        runBusyTask("正在补单…") {
                val check = repository.checkRechargeOrder(token, orderNo)
                if (!check.paid) {
                    setMessage(check.message ?: "订单未支付或无法补单。", null)
                    return@runBusyTask
                }
                loadDashboard(token)
                // On success the watcher is cancelled and the input cleared; latestRechargeOrder
                // is left as it was.
                paymentStatusJob?.cancel()
                uiState = uiState.copy(
                    paymentWatchOutTradeNo = null,
                    manualOrderNoInput = "",
                    isPaymentWatching = false,
                    diagnostics = uiState.diagnostics.copy(
                        lastAction = "订单 $orderNo 补单成功"
                    )
                )
                setMessage("补单成功。", null)
                showToast("补单成功。")
        }
    }

        /**
         * Fetches status, then nodes, one after the other and without retries, unlike
         * loadDashboard. Either failure goes to runBusyTask's error handling.
         */
        fun refreshConfig() {
        val token = uiState.antiCensorToken
        if (token == null) { setMessage(message = "请先登录。"); return }
        runBusyTask("正在刷新…") {
            val status = repository.getStatus(token); val nodes = repository.getNodes(token)
            uiState = uiState.copy(status = status, nodes = nodes, diagnostics = uiState.diagnostics.copy(lastAction = "已刷新订阅和可用节点", lastConfigCacheAt = sessionStore.loadConfigTime()))
            setMessage("已刷新。")
        }
    }

        fun connectAfterVpnGrant(context: Context) {
        val activeStatus = uiState.status
        // Requires an active subscription in the last loaded status and a token; otherwise only a
        // message is shown.
        if (activeStatus == null || !activeStatus.isActive) { setMessage(message = "订阅未生效，请先购买套餐。"); return }
        val token = uiState.antiCensorToken
        if (token == null) { setMessage(message = "请先登录。"); return }
        runBusyTask("正在连接…") {
            // The stage is set inside the task, so runBusyTask turns any failure below into ERROR.
            uiState = uiState.copy(connectionStage = ConnectionStage.CONNECTING)
            val isMultiHop = uiState.proxyMode == ProxyMode.MULTI_HOP

            // 双跳：优先使用客户端选择的 routeId；routeId 非空时不传入口/出口节点。
            val multiHopRouteId: String? = if (isMultiHop) uiState.selectedRouteId else null
            // Entry and exit ids are sent only for multi-hop without a route. Multi-hop with route
            // r1 sends routeId r1 and no nodes. Multi-hop with only an entry picked fails here.
            // Single-hop sends the chosen node or the first listed one.
            val multiHopEntryNodeId: String? = if (isMultiHop && multiHopRouteId == null) uiState.multiHopEntryNodeId else null
            val multiHopExitNodeId: String? = if (isMultiHop && multiHopRouteId == null) uiState.multiHopExitNodeId else null
            if (isMultiHop && multiHopRouteId == null && (multiHopEntryNodeId == null || multiHopExitNodeId == null)) {
                error("请先选择入口节点和出口节点")
            }
            // Single-hop falls back to the first node when none is chosen; with no nodes at all
            // the id is null.
            val selectedNodeId: String? = if (!isMultiHop) {
                uiState.selectedNodeId ?: uiState.nodes.firstOrNull()?.id
            } else null
            // From here on a server-side session exists, so any later failure must release it.
            val config = repository.createConnectionSession(
                token = token,
                deviceKeys = deviceKeyStore,
                nodeId = selectedNodeId,
                routeId = multiHopRouteId,
                entryNodeId = multiHopEntryNodeId,
                exitNodeId = multiHopExitNodeId,
            )

            // 多跳模式下返回的配置没有 routeLabel：释放刚创建的会话并报错。
            if (isMultiHop && config.routeLabel == null) {
                // A release failure is ignored so the user sees the multi-hop error rather than
                // the release error.
                runCatching { repository.disconnectConnectionSession(token, deviceKeyStore, config.sessionId) }
                error("服务端尚未支持多跳，请先升级服务端")
            }

            try {
                // Authorization runs before the runtime config is built. preferUdp is reset so the
                // profile is built for the default transport.
                authorizeNodeSessionLenient(config); preferUdp = false
                val preparedRuntime = persistConfigArtifacts(config) ?: error("生成运行配置失败")
                AntiCensorVpnService.connect(
                    context = context,
                    sessionId = config.sessionId,
                    nodeRemark = config.remark,
                    server = config.server,
                    port = config.port,
                    singBoxConfigJson = preparedRuntime.singBoxConfigJson,
                )
                // The heartbeat starts only after the service was asked to connect. State is
                // updated last, so the UI shows the new config only once the startup calls have
                // returned.
                startConnectionHeartbeat(token, config)
                uiState = uiState.copy(currentScreen = AppScreen.HOME, config = config, runtimeProfile = preparedRuntime, connectionStage = ConnectionStage.CONNECTING, statusMessage = "正在建立 VPN 通道…", errorMessage = null, diagnostics = uiState.diagnostics.copy(lastAction = "已创建短期连接会话，后端已向节点下发授权", lastConfigCacheAt = sessionStore.loadConfigTime()))
            } catch (throwable: Throwable) {
                // Releases the session created above, then rethrows so runBusyTask records the
                // error and moves the stage to ERROR.
                releaseConnectionSession(token, config, "local connect startup failed"); throw throwable
            }
        }
    }

    /**
     * Applies a state report from the VPN service. The strings disconnected, connected and error
     * map to stages; any other state keeps the current stage.
     */
    fun onVpnServiceState(state: String, message: String, transport: String? = null) {
        if (state == "error") {
            Log.e(TAG, "VPN service reported error: $message")
        } else {
            Log.i(TAG, "VPN service state=$state message=$message")
        }
        val previousTransport = uiState.activeTransport
        // A transport notice is built only on connected. Nothing before and udp now gives the
        // first notice; tcp before and udp now gives the second; udp before and tcp now gives the
        // third; udp to udp gives none.
        val transportNotice = if (state == "connected") {
            when {
                transport == "udp" && previousTransport == null ->
                    "GFW封锁了我们的IP，这一次连接已自动改用备用协议，速度和稳定性可能与平时略有不同"
                transport == "udp" && previousTransport != "udp" ->
                    "通道中断了，这一次连接已自动切换到其他协议"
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
        // Error text is sanitized for display, while diagnostics keep the raw message.
        val displayMessage = if (state == "error") sanitizeErrorMessage(message) else message
        // On error the heartbeat stops and the server session is released in the background. Token
        // and config are captured now because the state update below drops the config.
        if (state == "error") {
            connectionHeartbeatJob?.cancel()
            connectionHeartbeatJob = null
            val token = uiState.antiCensorToken
            val config = uiState.config
            if (config != null) viewModelScope.launch { releaseConnectionSession(token, config, "vpn service error") }
        }
        // Error and disconnected clear the config, runtime profile and active transport. An
        // existing transport notice stays until dismissed, because a null notice does not replace
        // it.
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
                lastAction = message,
            ),
        )
    }

    fun onVpnPermissionDenied() {
        // Returns the stage to IDLE and shows an error banner; nothing is sent to the server.
        uiState = uiState.copy(
            connectionStage = ConnectionStage.IDLE,
            diagnostics = uiState.diagnostics.copy(lastAction = "用户拒绝了 VPN 授权"),
        )
        setMessage(error = "未授予 VPN 权限，无法连接。")
    }

    fun disconnect(context: Context) {
        // The heartbeat is cancelled first so it cannot renew the session being released. The
        // release runs in the background with the config captured now.
        connectionHeartbeatJob?.cancel()
        connectionHeartbeatJob = null
        val token = uiState.antiCensorToken
        val config = uiState.config
        if (config != null) viewModelScope.launch { releaseConnectionSession(token, config, "user disconnect") }
        // The service is asked to stop even when no config is known. The config is not cleared
        // here; onVpnServiceState clears it when a disconnected or error state arrives.
        AntiCensorVpnService.disconnect(context)
        uiState = uiState.copy(
            connectionStage = ConnectionStage.IDLE,
            statusMessage = "连接已断开。",
            errorMessage = null,
            diagnostics = uiState.diagnostics.copy(
                lastAction = "已断开前台服务连接准备态",
            ),
        )
    }

    fun logout() {
        // Token and config are captured before anything is cleared, because the release call needs
        // them after the state is reset.
        val token = uiState.antiCensorToken
        val config = uiState.config  // 登出前抓住连接信息，用于释放连接槽位
        verificationCountdownJob?.cancel()
        paymentStatusJob?.cancel()
        connectionHeartbeatJob?.cancel()
        connectionHeartbeatJob = null
        inviteJob?.cancel()
        // 登出时断开 VPN 并释放连接配额。
        if (config != null) {
            viewModelScope.launch { releaseConnectionSession(token, config, "logout") }
            // The VPN is stopped only when a config is known.
            AntiCensorVpnService.disconnect(getApplication())
        }
        // The persisted session is cleared and the state replaced with a fresh default, dropping
        // all loaded data.
        sessionStore.clearSession()
        uiState = AntiCensorUiState(isBootstrapping = false, statusMessage = "已退出登录。")
    }

    override fun onCleared() {
        paymentStatusJob?.cancel()
        verificationCountdownJob?.cancel()
        connectionHeartbeatJob?.cancel()
        super.onCleared()
    }

    // ─── App update ──────────────────────────────────────────────────────

    fun checkForUpdates(silent: Boolean = false) {
        // A running check is not duplicated; the check itself runs in runUpdateCheck.
        if (uiState.isCheckingUpdate) return
        viewModelScope.launch {
            runUpdateCheck(silent)
        }
    }

    // ─── Invite ────────────────────────────────────────────────────────────────

    fun claimInvite(claimAs: InviteClaimAs) {
        // Requires a token and loaded invite data. With no invite loaded, nothing happens and no
        // message is shown.
        val token = uiState.antiCensorToken ?: run { setMessage(error = "请先登录。"); return }
        val invite = uiState.invite ?: return
        if (invite.pendingHours <= 0) { setMessage(error = "没有可领取的返利。"); return }
        // Claiming as points requires a positive points-per-day rate; claiming as days is still
        // possible.
        if (claimAs == InviteClaimAs.POINTS && invite.pointsPerDay <= 0) {
            setMessage(error = "当前只能领取为天数。")
            return
        }
        runBusyTask("正在领取…") {
            val result = repository.claimInvite(token, claimAs)
            // The returned code is remembered locally, so entering it at registration on this
            // device is flagged as same-device.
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

    fun bindInviteCode() {
        val token = uiState.antiCensorToken ?: run { setMessage(error = "请先登录。"); return }
        val code = normalizeInviteCode(uiState.inviteBindInput)
        // Codes shorter than 4 characters are rejected inline without a request.
        if (code.length < 4) {
            uiState = uiState.copy(inviteBindError = INVITE_INVALID_TEXT)
            return
        }
        runBusyTask(busyMessage = "正在绑定…") {
            val invite = try {
                repository.bindInvite(token, code, deviceKeyStore.hardwareHash())
            } catch (throwable: Exception) {
                // Only API rejections are shown inline and swallowed. Other failures are rethrown
                // so runBusyTask handles them as errors.
                val requestFailure = throwable.findApiRequestException()
                if (requestFailure == null) {
                    throw throwable
                }
                // Only show the error if the user has not edited the input in the meantime
                if (uiState.inviteBindInput == code) {
                    uiState = uiState.copy(
                        inviteBindError = userFacingError(throwable)
                    )
                }
                setMessage()
                return@runBusyTask
            }
            uiState = uiState.copy(
                invite = invite,
                inviteError = null,
                inviteBindInput = "",
                inviteBindError = null
            )
            setMessage(message = "已绑定邀请人。")
        }
    }

    fun onInviteCodeCopied() {
        setMessage(message = "邀请码已复制。")
    }

    fun refreshInvite() {
        val token = uiState.antiCensorToken ?: return
        refreshInviteSilently(token)
    }

    private fun refreshInviteSilently(token: String) {
        // Cancels the previous invite load, so only the latest one writes state.
        inviteJob?.cancel()
        inviteJob = viewModelScope.launch {
            // Uses the dashboard retry policy, so transient failures get up to three attempts.
            val result = loadDashboardSection("invite") {
                fetchInvite(token)
            }
            // Ignore the result if the session changed while loading
            if (uiState.antiCensorToken != token) {
                return@launch
            }
            // As in claimInvite, the loaded code is remembered locally for the same-device check.
            result.onSuccess { invite ->
                sessionStore.rememberLocalInviteCode(invite.code)
                uiState = uiState.copy(
                    invite = invite,
                    inviteError = null
                )
            }.onFailure { throwable ->
                Log.w(TAG, "Load invite failed", throwable)
                uiState = uiState.copy(
                    inviteError = userFacingError(throwable)
                )
            }
        }
    }

    fun dismissTransportNotice() {
        uiState = uiState.copy(transportNotice = null)
    }

    fun dismissUpdate() {
        val currentUpdate = uiState.updateInfo
        // A forced update, or a minimum supported code above this build's, keeps the update prompt
        // showing; dismissal is ignored.
        if (currentUpdate?.forceUpdate == true || isCurrentVersionUnsupported(uiState.updateInfo)) {
            return
        }
        uiState = uiState.copy(updateInfo = null)
    }

    fun openUpdateDownloadPage() {
        val update = uiState.updateInfo
        // A missing update and a blank URL both end with the same message.
        val downloadUrl = update?.downloadUrl.orEmpty()
        if (downloadUrl.isBlank()) {
            setMessage(error = "下载链接为空。")
            return
        }
        openExternalUrl(
            downloadUrl,
            "无法打开更新下载链接。"
        )
    }

    fun downloadAndInstallUpdate() {
        val update = uiState.updateInfo ?: run {
            setMessage(error = "没有可用更新。")
            return
        }
        val downloadUrl = update.downloadUrl
        if (downloadUrl.isBlank()) {
            setMessage(error = "下载链接为空。")
            return
        }
        val appContext = getApplication<Application>().applicationContext
        // Without the install-unknown-apps permission, the settings page for this package opens
        // and the download does not start, so the user must retry.
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            val unknownSourcesSettingsPrompt = "请先允许安装未知来源应用，再返回重试。"
            setMessage(message = unknownSourcesSettingsPrompt)
            openExternalUrl(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${appContext.packageName}"),
                unknownSourcesSettingsPrompt
            )
            return
        }
        viewModelScope.launch {
            // Busy state is managed here directly rather than through runBusyTask, so errors are
            // mapped with userFacingError and not sent as non-fatal reports.
            uiState = uiState.copy(isBusy = true, busyMessage = "正在下载更新…", statusMessage = null, errorMessage = null)
            try {
                downloadAndInstallUpdate(appContext, update)
                // A successful download and handoff clears updateInfo, which closes the prompt.
                uiState = uiState.copy(isBusy = false, updateInfo = null, busyMessage = null)
                setMessage(message = "已拉起安装程序。")
            } catch (_: CancellationException) {
                // Cancellation resets the busy state and ends without a message.
                uiState = uiState.copy(isBusy = false, busyMessage = null)
            } catch (throwable: Throwable) {
                Log.e(TAG, "Update download failed", throwable)
                uiState = uiState.copy(isBusy = false, busyMessage = null)
                setMessage(error = userFacingError(throwable))
            }
        }
    }

    internal fun cleanupUpdateDownloadDir(appContext: Context) {
        // Works in the app-specific external downloads folder, which needs no storage permission.
        // An absent folder is created and the method returns at once, since there is nothing to
        // delete.
        val updatesDir = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_DOWNLOAD_DIR)
        if (!updatesDir.exists()) {
            updatesDir.mkdirs()
            return
        }
        // Each entry is deleted separately; a failure is logged and skipped so the remaining files
        // are still removed. If listFiles returns null, cleanup is skipped.
        updatesDir.listFiles()?.forEach { file ->
            runCatching {
                if (file.isDirectory) {
                    file.deleteRecursively()
                } else {
                    file.delete()
                }
            }.onFailure { throwable ->
                Log.w(TAG, "Failed to delete old update file: ${file.absolutePath}", throwable)
            }
        }
    }

    /**
     * Restores the login only when a non-blank token and a user are both stored. The cached config
     * and runtime profile are loaded either way, so they are present even without a login.
     */
    private fun restoreSession() {
        val restoredToken = sessionStore.loadToken()
        val restoredUser = sessionStore.loadUser()
        val cachedConfig = sessionStore.loadConfig()
        val cachedRuntimeProfile = sessionStore.loadRuntimeProfile()
        if (!restoredToken.isNullOrBlank() && restoredUser != null) {
            uiState = uiState.copy(
                isBootstrapping = false,
                antiCensorToken = restoredToken,
                user = restoredUser,
                config = cachedConfig,
                runtimeProfile = cachedRuntimeProfile
            )
            // Reports the device sighting and refreshes the dashboard in the background; a 401
            // during the refresh clears the restored session.
            reportHardwareSighting(restoredToken)
            refreshDashboard()
        } else {
            uiState = uiState.copy(
                isBootstrapping = false,
                config = cachedConfig,
                runtimeProfile = cachedRuntimeProfile
            )
        }
    }

    /**
     * Fire-and-forget: failures are only logged, and cancellation is rethrown so the coroutine
     * ends with its scope.
     */
    private fun reportHardwareSighting(token: String) {
        viewModelScope.launch {
            runCatching {
                repository.reportHardwareSighting(token, deviceKeyStore.hardwareHash())
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                Log.w(TAG, "Report hardware sighting failed", throwable)
            }
        }
    }

    internal fun isNewerUpdate(update: AppUpdateInfo): Boolean {
        // Any minimum supported code above this build's counts as newer, whatever versionCode
        // says. A versionCode of 0 or below falls back to comparing the version name with this
        // build's.
        if (update.minSupportedVersionCode > BuildConfig.VERSION_CODE) {
            return true
        }
        // Example with this build at code 10 and name 1.2.0: versionCode 11 is newer. versionCode
        // 0 with version 1.10 compares [1,10] with [1,2,0] and counts as newer, because 10 > 2.
        return if (update.versionCode > 0) {
            update.versionCode > BuildConfig.VERSION_CODE
        } else {
            compareVersion(update.version, BuildConfig.VERSION_NAME) > 0
        }
    }

    private fun isCurrentVersionUnsupported(update: AppUpdateInfo?): Boolean {
        // Uses the same threshold as isNewerUpdate.
        return update != null && update.minSupportedVersionCode > BuildConfig.VERSION_CODE
    }

    // Polls the system download once per second until it completes or fails.
    internal suspend fun waitForUpdateDownload(
        downloadManager: DownloadManager,
        downloadId: Long,
    ) {
        while (true) {
            // Each query runs inside use, so the cursor is closed before the delay. The block
            // yields true when done, false to keep polling, or throws.
            val finished = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                if (!cursor.moveToFirst()) {
                    // An empty cursor means the system no longer knows this download id.
                    throw IllegalStateException("下载任务不存在")
                }
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // Progress is shown only once the total size is known; for instance 5,242,880 of
                // 20,971,520 bytes gives 25%.
                if (total > 0L) {
                    val percent = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                    uiState = uiState.copy(updateDownloadProgress = percent, busyMessage = "更新下载中：$percent%")
                }
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        uiState = uiState.copy(
                            updateDownloadProgress = 100,
                            busyMessage = "下载完成，正在打开安装器。",
                            isDownloadingUpdate = false,
                        )
                        // The installer is opened from inside the polling loop, and a missing file
                        // URI fails the whole update.
                        val apkUri = downloadManager.getUriForDownloadedFile(downloadId)
                            ?: throw IllegalStateException("无法获取下载完成的 APK")
                        openApkInstaller(apkUri)
                        true
                    }
                    DownloadManager.STATUS_FAILED -> {
                        // A failure is passed on only as the system's reason code.
                        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        throw IllegalStateException("系统下载失败，原因码：$reason")
                    }
                    else -> false
                }
            }
            if (finished) return
            delay(1_000)
        }
    }
    private fun openApkInstaller(uri: Uri) {
        val context = getApplication<Application>().applicationContext
        // The read grant lets the installer open the content URI returned by the download system.
        // NEW_TASK is needed because the application context starts the activity.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            setMessage(error = "没有找到可打开 APK 安装包的应用。")
        }
    }
    private fun exchangeSsoCode(code: String, codeVerifier: String) {
        // The SSO code is also stored in state as debugSsoCode.
        runBusyTask("正在登录…") {
            val session = repository.exchangeSsoCode(code, codeVerifier)
            onSessionReady(
                session = session,
                usedQuickLogin = true,
                ssoCode = code,
                sessionMethod = "Acme 快速登录",
                successMessage = "登录成功。",
            )
        }
    }
    /**
     * Returns byteCount random bytes as unpadded base64url; for example, 24 bytes give 32
     * characters.
     */
    private fun randomUrlSafe(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
    /**
     * Compares with MessageDigest.isEqual, whose running time does not depend on where the bytes
     * differ. A missing value on either side fails, so a callback without state, or with nothing
     * pending, is rejected.
     */
    private fun secureEquals(actual: String?, expected: String?): Boolean {
        if (actual == null || expected == null) return false
        return MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))
    }
    private suspend fun onSessionReady(
        session: SessionPayload,
        usedQuickLogin: Boolean,
        ssoCode: String? = null,
        sessionMethod: String,
        successMessage: String,
    ) {
        // The session is persisted before state changes. The password field is cleared in the same
        // update, and the success message is set only after the dashboard load has returned.
        sessionStore.saveSession(session.token, session.user)
        reportHardwareSighting(session.token)
        uiState = uiState.copy(
            antiCensorToken = session.token,
            user = session.user,
            diagnostics = uiState.diagnostics.copy(
                lastAction = sessionMethod,
                usedQuickLogin = usedQuickLogin,
            ),
            errorMessage = null,
            password = "",
            debugSsoCode = ssoCode,
        )
        loadDashboard(session.token)
        setMessage(successMessage)
    }

    private suspend fun loadDashboard(token: String) {
        // A geo value is shown at once, taken from state, then the cache, then a time-zone
        // estimate, while the real lookup runs in the background.
        uiState = uiState.copy(
            clientGeo = uiState.clientGeo
                ?: sessionStore.loadClientGeo()
                ?: GeoFallback.estimateFromTimeZone(),
        )
        // The geo and invite loads are not awaited and do not affect the result of this load.
        viewModelScope.launch { refreshClientGeo(token) }
        refreshInviteSilently(token)

        // The six sections load concurrently, each with its own retries, and are awaited in a
        // fixed order.
        val userJob = viewModelScope.async {
            loadDashboardSection("user") {
                fetchCurrentUser(token)
            }
        }
        val statusJob = viewModelScope.async {
            loadDashboardSection("status") {
                fetchStatus(token)
            }
        }
        val plansJob = viewModelScope.async { loadDashboardSection("plans") { loadDashboardPlans() } }
        val purchaseSettingsJob = viewModelScope.async { loadDashboardSection("purchase-settings") { loadDashboardPurchaseSettings() } }
        val nodesJob = viewModelScope.async { loadDashboardSection("nodes") { loadDashboardNodes(token) } }
        val routesJob = viewModelScope.async { loadDashboardSection("routes") { loadDashboardRoutes(token) } }

        val user = userJob.await()
        val status = statusJob.await()
        val plans = plansJob.await()
        val purchaseSettings = purchaseSettingsJob.await()
        val nodes = nodesJob.await()
        val routes = routesJob.await()
        // Routes are left out of the auth and error checks.
        val sectionResults = listOf(user, status, plans, purchaseSettings, nodes)
        // A 401 from any of the five checked sections clears the stored session and resets all
        // state, keeping the diagnostics and an expired-login banner.
        val expired = sectionResults
            .mapNotNull { it.exceptionOrNull() }
            .firstOrNull { it.isAuthExpired() }
        if (expired != null) {
            sessionStore.clearSession()
            uiState = AntiCensorUiState(
                isBootstrapping = false,
                diagnostics = uiState.diagnostics.copy(
                    lastError = expired.message,
                ),
                errorMessage = "登录状态已失效，请重新登录。",
            )
            return
        }

        // A failed section keeps the previously loaded value instead of blanking the screen.
        val resolvedRoutes = routes.getOrElse { uiState.routes }
        val resolvedNodes = nodes.getOrElse { uiState.nodes }
        val selectedRouteId = uiState.selectedRouteId
            ?.takeIf { selectedId -> resolvedRoutes.any { it.id == selectedId } }
        // A node selection that has vanished falls back to the first node: selected n3 with new
        // nodes [n1, n2] becomes n1. A vanished route, entry node or exit node becomes null
        // instead.
        val selectedNodeId = uiState.selectedNodeId
            ?.takeIf { selectedId -> resolvedNodes.any { it.id == selectedId } }
            ?: resolvedNodes.firstOrNull()?.id
        // The first failure in list order (user, status, plans, purchase settings, nodes) goes
        // only to diagnostics; no banner is shown.
        val error = sectionResults.firstOrNull { it.isFailure }
            ?.exceptionOrNull()
            ?.let(::userFacingError)
        uiState = uiState.copy(
            antiCensorToken = token,
            user = user.getOrElse { uiState.user },
            status = status.getOrElse { uiState.status },
            plans = plans.getOrElse { uiState.plans },
            nodes = resolvedNodes,
            routes = resolvedRoutes,
            purchaseSettings = purchaseSettings.getOrElse { uiState.purchaseSettings },
            diagnostics = uiState.diagnostics.copy(
                lastError = error ?: uiState.diagnostics.lastError,
                lastConfigCacheAt = sessionStore.loadConfigTime(),
            ),
            selectedNodeId = selectedNodeId,
            selectedRouteId = selectedRouteId,
            multiHopEntryNodeId = uiState.multiHopEntryNodeId
                ?.takeIf { selectedId -> resolvedNodes.any { it.id == selectedId } },
            multiHopExitNodeId = uiState.multiHopExitNodeId
                ?.takeIf { selectedId -> resolvedNodes.any { it.id == selectedId } },
        )
    }

    private suspend fun refreshClientGeo(token: String) {
        val current = uiState
        // The lookup is skipped while a VPN connection is being set up or is up. The check is
        // repeated after the request, so a result that arrives after connecting started is
        // dropped.
        if (
            current.connectionStage == ConnectionStage.CONNECTED ||
            current.connectionStage == ConnectionStage.CONNECTING
        ) {
            return
        }

        // Failures other than cancellation leave the current geo in place without a message.
        val result = runCatching {
            repository.getClientGeo(token)
        }
        val error = result.exceptionOrNull()
        if (error is CancellationException) {
            throw error
        }
        val geo = result.getOrNull() ?: return
        // Skip the update if a connection started while the lookup was running.
        val latest = uiState
        if (
            latest.connectionStage == ConnectionStage.CONNECTED ||
            latest.connectionStage == ConnectionStage.CONNECTING
        ) {
            return
        }
        // The fresh value is cached so the next load starts from it.
        sessionStore.saveClientGeo(geo)
        uiState = uiState.copy(clientGeo = geo)
    }

    /**
     * Runs block up to attempts times. Cancellation is rethrown, while a 401 or a non-transient
     * error returns at once. Transient errors wait 700 ms times the attempt number. With 3
     * attempts all failing with 503, it waits 700 ms, then 1400 ms, then returns the third
     * failure.
     */
    private suspend fun <T> loadDashboardSection(
        sectionName: String,
        attempts: Int = 3,
        block: suspend () -> T
    ): Result<T> {
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            val result = runCatching { block() }
            if (result.isSuccess) {
                return result
            }

            val error = result.exceptionOrNull() ?: return result
            lastError = error
            if (error is CancellationException) {
                throw error
            }
            if (error.isAuthExpired()) {
                return result
            }
            // No wait follows the last attempt, because shouldRetry is false when attempt equals
            // attempts - 1.
            val shouldRetry = error.isTransientDashboardError() && attempt < attempts - 1
            if (!shouldRetry) {
                return result
            }
            val delayMillis = 700L * (attempt + 1)
            Log.w(TAG, "Dashboard section $sectionName failed, retry ${attempt + 1}/$attempts", error)
            delay(delayMillis)
        }
        // Reached only when attempts is 0 or less, since with any positive count the loop returns
        // on its last attempt.
        return Result.failure(lastError ?: IllegalStateException("加载 $sectionName 失败"))
    }

    private fun Throwable.isAuthExpired(): Boolean {
        // Only a 401 counts as an expired login; a 403 does not.
        return this is ApiRequestException && statusCode == 401
    }

    private fun Throwable.isTransientDashboardError(): Boolean {
        // A missing status (no HTTP response), 408, 429, 5xx and any IOException are retried.
        // Other 4xx statuses and other exceptions are final.
        return when (this) {
            is ApiRequestException -> statusCode == null || statusCode == 408 || statusCode == 429 || statusCode >= 500
            is IOException -> true
            else -> false
        }
    }

    /**
     * Shared wrapper for user actions: launches on viewModelScope, sets the busy overlay, runs
     * block and maps any failure to a message through errorMapper. onError, if given, replaces the
     * default error banner.
     */
    private fun runBusyTask(
        busyMessage: String,
        errorMapper: (Throwable) -> String = ::userFacingError,
        onError: ((String, Throwable) -> Unit)? = null,
        block: suspend () -> Unit
    ) {
        viewModelScope.launch {
            uiState = uiState.copy(
                isBusy = true,
                statusMessage = null,
                errorMessage = null,
                busyMessage = busyMessage
            )
            // Cancellation resets the busy flags and is rethrown, so the final reset line is
            // skipped in that case.
            runCatching { block() }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    uiState = uiState.copy(isBusy = false, busyMessage = null)
                    throw throwable
                }
                val message = errorMapper(throwable)
                var reported = true
                // Unexpected failures are logged and sent as non-fatal reports with the screen and
                // stage. Expected API rejections are only logged at info level.
                if (shouldReportUiTaskFailure(throwable)) {
                    Log.e(TAG, "Task failed while showing message: $busyMessage", throwable)
                    ErrorReportService.reportNonFatal(
                        throwable = throwable,
                        category = "ui_task",
                        context = mapOf(
                            "taskMessage" to busyMessage,
                            "screen" to uiState.currentScreen.name,
                            "connectionStage" to uiState.connectionStage.name
                        )
                    )
                } else {
                    reported = false
                    Log.i(TAG, "Task rejected by expected API response while showing message: $busyMessage")
                }
                // Diagnostics get the raw exception message for reported failures and the mapped
                // text for expected rejections.
                val debugMessage = if (reported) {
                    throwable.message ?: throwable.javaClass.simpleName
                } else {
                    message
                }
                uiState = uiState.copy(
                    connectionStage = if (uiState.connectionStage == ConnectionStage.CONNECTING) {
                        ConnectionStage.ERROR
                    } else {
                        uiState.connectionStage
                    },
                    diagnostics = uiState.diagnostics.copy(lastError = debugMessage),
                )
                if (onError != null) {
                    onError(message, throwable)
                } else {
                    setMessage(error = message)
                }
            }
            // Runs after success or a handled failure, and also clears isBootstrapping.
            uiState = uiState.copy(isBootstrapping = false, isBusy = false, busyMessage = null)
        }
    }

    private fun showAuthError(error: AuthFormError) {
        // Both banners are cleared so the field error is the only message shown.
        uiState = uiState.copy(statusMessage = null, errorMessage = null, authError = error)
    }

    private fun showFieldErrorOrMessage(text: String, fieldError: AuthFormError?) {
        if (fieldError != null) {
            showAuthError(fieldError)
            return
        }
        // Without a field error, the form error is cleared and the text goes to the banner.
        uiState = uiState.copy(authError = null)
        setMessage(error = text)
    }

    private fun loginFieldError(error: Throwable): AuthFormError? {
        // Returns null unless the cause chain holds an API error with status 401, so other
        // failures stay in the banner.
        val apiError = error.findApiRequestException() ?: return null
        if (apiError.statusCode != 401) return null
        val message = apiError.serverMessage.orEmpty()
        return if (message.contains("")) {
            AuthFormError("账号已被禁用", AuthField.ACCOUNT)
        } else {
            AuthFormError("", AuthField.PASSWORD)
        }
    }

    private fun registerFieldError(error: Throwable): AuthFormError? {
        // Only 400, 409 and 422 responses with a non-blank server message can become a field
        // error. Anything else returns null, so the caller shows a banner.
        val apiError = error.findApiRequestException() ?: return null
        if (apiError.statusCode !in setOf(400, 409, 422)) return null
        val message = apiError.serverMessage?.trim().orEmpty()
        if (message.isBlank()) return null

        val field = when {
            message.contains("") -> AuthField.CODE
            message.contains("") -> AuthField.EMAIL
            message.contains("") -> AuthField.USERNAME
            message.contains("") -> AuthField.NICKNAME
            message.contains("") -> AuthField.PASSWORD
            else -> return null
        }
        val friendlyMessage = if (field == AuthField.USERNAME && message.contains("")) {
            "用户名只能用字母、数字和下划线"
        } else {
            sanitizeErrorMessage(message).trimEnd(*charArrayOf())
        }
        return AuthFormError(friendlyMessage, field)
    }

    private fun shouldReportUiTaskFailure(error: Throwable): Boolean {
        // Cancellation anywhere in the cause chain is never reported.
        var current: Throwable? = error
        while (current != null) {
            if (current is CancellationException) return false
            current = current.cause
        }

        // Non-API errors are reported. For API errors, a 404 on a payment order URL and the
        // statuses 400, 401, 403, 409, 422 and 429 count as expected; for example a 500 is
        // reported and a 409 is not.
        val apiError = error.findApiRequestException() ?: return true
        if (apiError.statusCode == 404 && apiError.url.contains("/payments/orders/")) return false
        return apiError.statusCode !in setOf(400, 401, 403, 409, 422, 429)
    }

    private fun Throwable.findApiRequestException(): ApiRequestException? {
        // Walks the cause chain starting with the throwable itself and returns the first API error
        // found, or null.
        var current: Throwable? = this
        while (current != null) {
            if (current is ApiRequestException) return current
            current = current.cause
        }
        return null
    }

    internal fun setMessage(message: String? = null, error: String? = null) {
        // Both values are replaced together. A call with no arguments clears both banners, and a
        // call with only an error clears the status line.
        uiState = uiState.copy(statusMessage = message, errorMessage = error)
    }

    internal suspend fun authorizeNodeSessionLenient(config: AntiCensorConfig) {
        // Without a fallback, direct node authorization must succeed, and any failure propagates
        // and aborts the connection.
        if (config.fallback == null) {
            repository.authorizeNodeSession(config)
            return
        }

        val result = runCatching {
            // With a fallback the direct call is capped at 8 seconds. A timeout or error is logged
            // and noted in diagnostics, and the connection continues.
            withTimeoutOrNull(NODE_AUTHORIZE_LENIENT_TIMEOUT_MS) {
                repository.authorizeNodeSession(config)
            }
        }
        // A timeout yields null and is handled like a failure.
        if (result.getOrNull() == null) {
            val reason = result.exceptionOrNull()?.message.orEmpty()
            Log.w(TAG, "direct node authorize skipped, relying on backend push: $reason")
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(
                    lastAction = "" + reason + "），已改由后端下发授权并继续连接"
                )
            )
        }
    }

    /**
     * Asks the server to end a connection session. A missing config, token or session id makes it
     * a no-op, and failures are only logged, so callers on error and logout paths are not
     * interrupted.
     */
    private suspend fun releaseConnectionSession(
        token: String?,
        config: AntiCensorConfig?,
        reason: String
    ) {
        if (config == null) return
        if (token.isNullOrBlank() || config.sessionId.isBlank()) return
        runCatching {
            repository.disconnectConnectionSession(token, deviceKeyStore, config.sessionId)
        }.onFailure { error ->
            Log.w(TAG, "disconnect session failed after $reason", error)
        }
    }

    private fun startVerificationCountdown(seconds: Int = 60) {
        // Restarting cancels any running countdown, so sending a new code resets it. The field is
        // cleared when the countdown finishes.
        verificationCountdownJob?.cancel()
        verificationCountdownJob = viewModelScope.launch {
            VerificationCountdown(seconds, this@MainViewModel).run()
            verificationCountdownJob = null
        }
    }

    /**
     * Polls the order every 4 seconds for up to 5 minutes, with the first poll 4 seconds after
     * launch. Polls 0, 4, 8 and so on use checkRechargeOrder. Without a token nothing is watched.
     */
    private fun startPaymentStatusWatcher(order: RechargeOrderSummary) {
        val token = uiState.antiCensorToken ?: return
        paymentStatusJob?.cancel()
        paymentStatusJob = viewModelScope.launch {
            val deadline = System.currentTimeMillis() + 5 * 60 * 1000L
            var cycle = 0
            while (isActive && System.currentTimeMillis() < deadline) {
                delay(4_000L)
                val currentOrder = uiState.latestRechargeOrder
                // Stops quietly when the latest order was cleared or replaced, for example by a
                // newer order with its own watcher.
                if (currentOrder == null || currentOrder.outTradeNo != order.outTradeNo) {
                    uiState = uiState.copy(isPaymentWatching = false, paymentWatchOutTradeNo = null)
                    return@launch
                }

                // Every fourth poll uses checkRechargeOrder, the others getRechargeOrder.
                val statusResult = runCatching {
                    if (cycle % 4 == 0) {
                        repository.checkRechargeOrder(token, order.outTradeNo)
                    } else {
                        repository.getRechargeOrder(token, order.outTradeNo)
                    }
                }

                val statusPayload = statusResult.getOrNull()
                if (statusPayload != null) {
                    // A blank status from the server keeps the last known one.
                    val nextStatus = statusPayload.status.ifBlank { currentOrder.status }
                    uiState = uiState.copy(latestRechargeOrder = currentOrder.copy(status = nextStatus))
                    // Either a paid flag or a paid status ends the watch. The dashboard is
                    // reloaded, the order marked paid, and the success message and toast are shown
                    // once.
                    if (statusPayload.paid || nextStatus == "paid") {
                        loadDashboard(token)
                        uiState = uiState.copy(
                            isPaymentWatching = false,
                            paymentWatchOutTradeNo = null,
                            latestRechargeOrder = currentOrder.copy(status = "paid"),
                            diagnostics = uiState.diagnostics.copy(
                                lastAction = "订单 ${order.outTradeNo} 支付成功并已刷新",
                            ),
                        )
                        setMessage(paymentSuccessMessage(currentOrder.orderType))
                        showPaymentSuccessToast(currentOrder.orderType)
                        return@launch
                    }
                }

                // Request failures are recorded in lastError but do not stop the loop; the next
                // poll still runs.
                statusResult.exceptionOrNull()?.let { error ->
                    uiState = uiState.copy(
                        diagnostics = uiState.diagnostics.copy(
                            lastError = error.message ?: error.javaClass.simpleName,
                        ),
                    )
                }
                cycle += 1
            }

            // After the deadline, the hint to check manually appears only if this order is still
            // the latest one.
            if (uiState.latestRechargeOrder?.outTradeNo == order.outTradeNo) {
                uiState = uiState.copy(isPaymentWatching = false, paymentWatchOutTradeNo = null)
                setMessage("尚未收到支付结果，已支付请点“检查到账”。")
            }
        }
    }

    /**
     * Orders of type anti_censor_plan get the plan message; every other type gets the recharge
     * message.
     */
    private fun paymentSuccessMessage(orderType: String): String =
        if (orderType == "anti_censor_plan") "支付成功，套餐已生效。" else "充值成功。"

    private fun showPaymentSuccessToast(orderType: String) {
        showToast(paymentSuccessMessage(orderType))
    }

    private fun showToast(message: String) {
        // Uses the application context, so no activity reference is needed.
        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show()
    }

    private fun openPayment(context: Context, order: RechargeOrderSummary): Boolean {
        // Tries the app scheme first, then the pay URL, then the QR code content, skipping blank
        // and repeated values. The first one some app can open wins; with no app for the scheme,
        // for example, ActivityNotFoundException moves on to the pay URL.
        val candidates = listOfNotNull(order.urlscheme, order.payUrl, order.qrcode)
            .filter { it.isNotBlank() }
            .distinct()
        // With nothing to open, a message is set and false is returned, so callers skip their own
        // success message.
        if (candidates.isEmpty()) {
            setMessage(message = "没有获取到支付地址。")
            return false
        }
        for (candidate in candidates) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(candidate))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                uiState = uiState.copy(
                    diagnostics = uiState.diagnostics.copy(
                        lastAction = "已尝试拉起 ${order.channel} 支付",
                    ),
                )
                return true
            } catch (e: ActivityNotFoundException) {
                // No app handles this address; try the next one.
            }
        }
        // Reached only when no candidate could be opened.
        setMessage(message = "无法打开支付页面。")
        return false
    }

    /**
     * Saves the config first, then builds the runtime profile with the current traffic mode and
     * preferUdp. The profile is saved only when building succeeded. A failure is written to
     * lastError and yields null, which connectAfterVpnGrant turns into an error.
     */
    internal fun persistConfigArtifacts(config: AntiCensorConfig?): PreparedRuntimeProfile? {
        if (config == null) return null
        sessionStore.saveConfig(config)
        return runCatching {
            runtimeConfigPreparer.prepare(config = config, trafficMode = uiState.trafficMode, preferUdp = preferUdp)
        }.onSuccess { profile ->
            sessionStore.saveRuntimeProfile(profile)
        }.onFailure { error ->
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(
                    lastError = error.message ?: "本地运行配置写入失败",
                ),
            )
        }.getOrNull()
    }

    private fun startConnectionHeartbeat(token: String, config: AntiCensorConfig) {
        connectionHeartbeatJob?.cancel()
        connectionHeartbeatJob = viewModelScope.launch {
            // The loop runs inside this job and receives its scope, so cancelling
            // connectionHeartbeatJob also cancels the loop's work.
            ConnectionHeartbeatLoop(config, this@MainViewModel, token).run(this)
        }
    }

    internal fun heartbeatBaseDelaySeconds(config: AntiCensorConfig): Long {
        // Half the renewal interval, clamped to 30..120 seconds: 600 gives 120, 100 gives 50, 20
        // gives 30.
        return (config.renewAfterSeconds / 2).coerceIn(30, 120).toLong()
    }

    internal fun heartbeatBackoffSeconds(retryCount: Int): Long {
        // Doubles from 30 seconds per retry and adds 0 to 15 seconds of jitter, capped at 300.
        // Retry 1 gives 30-45 s, 2 gives 60-75, 3 gives 120-135, 4 gives 240-255, and 5 or more
        // gives 300. Counts below 1 behave like 1.
        val exponent = (retryCount - 1).coerceIn(0, 4)
        val backoff = (30.0 * 2.0.pow(exponent.toDouble())).coerceAtMost(300.0)
        return (backoff.toLong() + Random.nextLong(0L, 16L)).coerceAtMost(300L)
    }

    /**
     * Order matters: SSL, timeout and connect failures are IOException subclasses, so they are
     * matched before the general IOException. An API error without a status becomes http_unknown,
     * and a 503 gives http_503.
     */
    internal fun heartbeatErrorFamily(throwable: Throwable): String = when (throwable) {
        is SSLException -> "tls_transport"
        is SocketTimeoutException -> "connect_timeout"
        is ConnectException,
        is UnknownHostException,
        -> "network_unreachable"
        is ApiRequestException -> "http_${throwable.statusCode ?: "unknown"}"
        is IOException -> "io_transport"
        else -> "unexpected"
    }

    internal fun activeNetworkTransports(): List<String> {
        // Returns none when there is no connectivity service or no capabilities for the active
        // network. A network can report several transports, so a VPN over Wi-Fi yields wifi and
        // vpn; a network with none of the four yields other.
        val connectivityManager = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java) ?: return listOf("none")
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return listOf("none")
        val transports = mutableListOf<String>()
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports += "wifi"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports += "cellular"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports += "ethernet"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports += "vpn"
        if (transports.isEmpty()) transports += "other"
        return transports
    }

    internal fun shortHash(value: String): String {
        // Takes the first 6 bytes of the SHA-256 digest of the UTF-8 text and writes them as 12
        // lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    internal fun secondsUntil(isoInstant: String): Long {
        // Returns the seconds from now until the instant, negative once it has passed. A string
        // Instant.parse cannot read yields Long.MAX_VALUE, so it is treated as far in the future.
        return runCatching {
            Duration.between(Instant.now(), Instant.parse(isoInstant)).seconds
        }.getOrDefault(Long.MAX_VALUE)
    }

    internal fun userFacingError(throwable: Throwable): String {
        // An API error anywhere in the cause chain takes priority. Network exception types are
        // then tested in order, with the specific ones before their parent IOException; an
        // IOException caused by UnknownHostException, for example, gives the address message.
        val causeChain = generateSequence(throwable) { it.cause }.toList()
        causeChain.filterIsInstance<ApiRequestException>().firstOrNull()?.let { return apiErrorFacingMessage(it) }
        if (causeChain.any { it is UnknownHostException }) return "无法解析服务器地址，请检查网络或稍后重试。"
        if (causeChain.any { it is SocketTimeoutException }) return "连接服务器超时，请稍后重试。"
        if (causeChain.any { it is ConnectException }) return "无法连接到服务器，请检查网络后重试。"
        if (causeChain.any { it is SSLException }) return "安全连接建立失败，请检查系统时间和网络环境。"
        if (causeChain.any { it is IOException }) return "网络请求失败，请确认网络可用后重试。"
        // Otherwise falls back to the first non-blank message in the chain, sanitized, or to a
        // generic text.
        return sanitizeErrorMessage(
            causeChain.asSequence().mapNotNull { it.message }.firstOrNull { it.isNotBlank() }
                ?: "发生未知错误，请稍后再试。"
        )
    }

    /**
     * Non-API failures use userFacingError. 409 and unlisted statuses show the sanitized server
     * message, and 500 and above show a generic server message.
     */
    internal fun loginFailureMessage(throwable: Throwable): String {
        val apiError = generateSequence(throwable) { it.cause }
            .filterIsInstance<ApiRequestException>()
            .firstOrNull()
            ?: return userFacingError(throwable)
        val rawMessage = sanitizeErrorMessage(apiError.serverMessage.orEmpty())
        return when (apiError.statusCode) {
            401 -> LOGIN_CREDENTIALS_INVALID_TEXT
            403 -> "这个账号当前不能登录，请联系管理员确认账号状态。"
            404 -> "登录接口暂时不可用，请稍后再试。"
            429 -> "登录尝试太频繁，请稍等一会儿再试。"
            400 -> "登录信息格式不正确，请检查账号和密码。"
            409 -> rawMessage
            in 500..Int.MAX_VALUE -> "服务器登录服务暂时异常，请稍后再试。"
            else -> rawMessage
        }
    }

    internal fun updateFailureMessage(throwable: Throwable): String {
        val apiError = generateSequence(throwable) { it.cause }
            .filterIsInstance<ApiRequestException>()
            .firstOrNull()
            ?: return userFacingError(throwable)
        // A missing status falls back to the general network mapping; other 4xx statuses get a
        // hint about access to the config file.
        return when (apiError.statusCode) {
            404 -> "没有找到更新配置文件 node.txt，请先上传后再试。"
            in 500..Int.MAX_VALUE -> "更新服务器暂时不可用，请稍后再试。"
            null -> userFacingError(throwable)
            else -> "更新配置暂时无法读取，请检查 node.txt 是否可以公开访问。"
        }
    }

    private fun apiErrorFacingMessage(apiError: ApiRequestException): String {
        // 409 and unlisted statuses pass the server message through sanitizeErrorMessage; a blank
        // or missing message gets a generic text.
        return when (apiError.statusCode) {
            401 -> "登录状态已失效，请重新登录。"
            403 -> "当前账号没有权限执行这个操作。"
            404 -> "请求的服务暂时不可用，请稍后再试。"
            409 -> sanitizeErrorMessage(apiError.serverMessage.orEmpty())
            429 -> "操作太频繁，请稍等一会儿再试。"
            in 500..Int.MAX_VALUE -> "服务器暂时不可用，请稍后再试。"
            else -> apiError.serverMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { sanitizeErrorMessage(it) }
                ?: "操作失败，请稍后重试。"
        }
    }

    /**
     * Turns raw text into something fit to show. Blank text gives a generic message and URLs
     * become a placeholder word. Mentions of HTTP 401/403, then 5xx, then other 4xx map to fixed
     * texts. Text naming API paths, hosts or Exception becomes generic, and anything else is cut
     * to 90 characters plus an ellipsis.
     */
    private fun sanitizeErrorMessage(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "发生未知错误，请稍后再试。"
        val withoutUrls = trimmed
            .replace(Regex("https?://\\S+"), "服务器地址")
        if (withoutUrls.contains(Regex("HTTP\\s+401|HTTP\\s+403", RegexOption.IGNORE_CASE))) {
            return "登录状态已失效，请重新登录。"
        }
        if (withoutUrls.contains(Regex("HTTP\\s+5\\d\\d", RegexOption.IGNORE_CASE))) {
            return "服务器暂时不可用，请稍后再试。"
        }
        if (withoutUrls.contains(Regex("HTTP\\s+4\\d\\d", RegexOption.IGNORE_CASE))) {
            return "请求没有被服务器接受，请检查登录状态或稍后再试。"
        }
        if (withoutUrls.contains("/api/", ignoreCase = true) ||
            withoutUrls.contains("api.", ignoreCase = true) ||
            withoutUrls.contains("Exception", ignoreCase = true)
        ) {
            return "操作失败，请稍后重试。"
        }
        // A 120-character message keeps its first 90 characters, trailing spaces removed, plus
        // three dots.
        return if (withoutUrls.length > 90) withoutUrls.take(90).trimEnd() + "..." else withoutUrls
    }

    private fun openExternalUrl(target: String, errorText: String) {
        // Convenience overload that opens a URL with ACTION_VIEW.
        openExternalUrl(Intent.ACTION_VIEW, Uri.parse(target), errorText)
    }

    private fun openExternalUrl(action: String, uri: Uri, errorText: String) {
        // Starts the activity from the application context with NEW_TASK. A missing handler shows
        // errorText instead of throwing.
        try {
            getApplication<Application>().applicationContext.startActivity(
                Intent(action, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) {
            setMessage(error = errorText)
        }
    }

    // Compares dotted version strings numerically; missing or non-numeric parts count as 0.
    private fun compareVersion(a: String, b: String): Int {
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        // 1.2 and 1.2.0 are equal. 1.2-beta parses as [1, 0] because 2-beta is not a number, so it
        // is older than 1.1.
        for (index in 0 until maxOf(left.size, right.size)) {
            val lv = left.getOrElse(index) { 0 }
            val rv = right.getOrElse(index) { 0 }
            if (lv != rv) return lv.compareTo(rv)
        }
        return 0
    }

    companion object {
        private const val TAG = "MainViewModel"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val UPDATE_DOWNLOAD_DIR = "updates"
        private const val PAYMENT_CONFIRM_CHECK_EVERY = 4
        private const val PAYMENT_WATCH_INTERVAL_MS = 4_000L
        private const val PAYMENT_WATCH_TIMEOUT_MS = 5 * 60_000L
        /**
         * Length at which updateRegisterInviteCode starts the background check.
         */
        private const val INVITE_CODE_LENGTH = 8
        /**
         * Upper bound for direct node authorization when the config has a fallback.
         */
        private const val NODE_AUTHORIZE_LENIENT_TIMEOUT_MS = 8_000L
        private const val INVITE_INVALID_TEXT = "邀请码无效"
        private const val LOGIN_CREDENTIALS_INVALID_TEXT = "账号或密码错误"
    }
}
