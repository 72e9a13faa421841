package com.pelrolio.anticensor

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.model.normalizeInviteCode
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the screen state and replaces uiState with a copy on every change, so each field update
 * leaves the others untouched.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A code the user has already confirmed for this device is not checked again when it is
     * re-entered.
     */
    private var confirmedSameDeviceInviteCode: String? = null
    private var inviteCheckJob: Job? = null
    private var pendingCodeVerifier: String? = null
    private var pendingRegisterAfterConfirm: Boolean = false
    private var pendingSsoState: String? = null
    private val repository = AntiCensorRepository()
    private val sessionStore = SessionStore(application)
    private val deviceKeyStore = DeviceKeyStore(application)

    companion object

    private enum class InviteCodeCheck {
        OK,
        INVALID,
        SAME_DEVICE,
    }

    fun updateRegisterInviteCode(value: String) {
        val code = normalizeInviteCode(value)
        // Returning on unchanged input keeps a running check alive and leaves the shown errors in
        // place.
        if (code == uiState.registerInviteCode) return
        uiState = uiState.copy(
            registerMessage = null,
            registerInviteCode = code,
            registerInviteError = null,
        )
        // A complete code is checked in the background; a newer input cancels the running check.
        if (code.length == 8 && code != confirmedSameDeviceInviteCode) {
            inviteCheckJob?.cancel()
            inviteCheckJob = viewModelScope.launch {
                when (checkRegisterInviteCode(code)) {
                    InviteCodeCheck.SAME_DEVICE -> {
                        // A result is applied only if the input still holds the checked code, so a
                        // slow answer for older input is dropped.
                        if (uiState.registerInviteCode == code) {
                            // Reset before showing the dialog so a flag left from an earlier
                            // prompt does not apply to this one.
                            pendingRegisterAfterConfirm = false
                            uiState = uiState.copy(showSameDeviceInviteConfirm = true)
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

    private suspend fun checkRegisterInviteCode(code: String): InviteCodeCheck {
        // A code already saved on this device is reported without a server call.
        if (sessionStore.loadLocalInviteCodes().contains(code)) {
            return InviteCodeCheck.SAME_DEVICE
        }
        // A failed server precheck does not block registration.
        val precheck = runCatching {
            repository.precheckInvite(code, deviceKeyStore.hardwareHash())
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.w("MainViewModel", "Invite precheck failed, fall back to local codes", error)
        }.getOrNull() ?: return InviteCodeCheck.OK
        // An invalid code is reported as invalid even when the server also marks it same-device.
        return when {
            !precheck.valid -> InviteCodeCheck.INVALID
            precheck.sameDevice -> InviteCodeCheck.SAME_DEVICE
            else -> InviteCodeCheck.OK
        }
    }

    fun updateInviteBindInput(value: String) {
        val code = normalizeInviteCode(value)
        if (code == uiState.inviteBindInput) return
        uiState = uiState.copy(inviteBindInput = code, inviteBindError = null)
    }

    fun updateRechargePointsInput(value: String) {
        // Digits only, at most six: "12a345678" becomes "123456", so the value never exceeds
        // 999999.
        uiState = uiState.copy(rechargePointsInput = value.filter { it.isDigit() }.take(6))
    }

    fun updatePurchaseDaysInput(value: String) {
        uiState = uiState.copy(purchaseDaysInput = value.filter { it.isDigit() }.take(4))
    }

    fun updateManualOrderNoInput(value: String) {
        // Trimming comes first so surrounding spaces do not count toward the 64 characters.
        uiState = uiState.copy(manualOrderNoInput = value.trim().take(64))
    }

    fun updateRechargeChannel(value: String) {
        if (value != "alipay" && value != "wxpay") return
        uiState = uiState.copy(rechargeChannel = value)
    }

    fun updatePlanPurchaseMethod(value: String) {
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

    fun selectEntryNode(nodeId: String) {
        // Entry and exit never hold the same node, and a manual pick clears any selected route.
        val exitNodeId = uiState.multiHopExitNodeId
        uiState = uiState.copy(
            selectedRouteId = null,
            multiHopEntryNodeId = nodeId,
            multiHopExitNodeId = if (exitNodeId == nodeId) null else exitNodeId,
        )
    }

    fun selectExitNode(nodeId: String) {
        val entryNodeId = uiState.multiHopEntryNodeId
        uiState = uiState.copy(
            selectedRouteId = null,
            multiHopEntryNodeId = if (entryNodeId == nodeId) null else entryNodeId,
            multiHopExitNodeId = nodeId,
        )
    }

    fun selectRoute(routeId: String) {
        val route = uiState.routes.firstOrNull { it.id == routeId }
        // Only a known, unavailable route is refused; an id not in the list is still selected.
        if (route != null && !route.available) {
            setMessage(
                error = "\u7ebf\u8def\u6682\u4e0d\u53ef\u7528\uff1a" +
                    (route.unavailableReason ?: "\u8bf7\u7a0d\u540e\u518d\u8bd5"),
            )
            return
        }
        uiState = uiState.copy(
            selectedRouteId = routeId,
            multiHopEntryNodeId = null,
            multiHopExitNodeId = null,
        )
    }

    fun launchQuickLogin(context: Context) {
        val state = randomUrlSafe(24)
        val codeVerifier = randomUrlSafe(32)
        // PKCE S256 challenge: base64url(SHA-256(verifier)) without padding.
        val codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)),
        )
        pendingSsoState = state
        pendingCodeVerifier = codeVerifier
        // Kept outside the ViewModel as well, so the callback can still be matched if this
        // instance is recreated.
        sessionStore.savePendingSso(state, codeVerifier)
        val uri = Uri.parse(
            "examplehub://auth/authorize?clientId=YOUR_CLIENT_ID&redirectUri=" +
                Uri.encode("exampleclient://auth/callback") +
                "&state=" + Uri.encode(state) +
                "&codeChallenge=" + Uri.encode(codeChallenge) +
                "&codeChallengeMethod=S256",
        )
        try {
            // NEW_TASK allows starting from a context that is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            uiState = uiState.copy(
                info = "\u8bf7\u5728 ExampleHub \u5b8c\u6210\u767b\u5f55\u540e\u8fd4\u56de\u3002",
                error = null,
            )
        } catch (e: ActivityNotFoundException) {
            uiState = uiState.copy(
                error = "\u672a\u5b89\u88c5 ExampleHub\uff0c\u8bf7\u4f7f\u7528\u8d26\u53f7\u5bc6\u7801\u767b\u5f55\u3002",
            )
        }
    }
}
