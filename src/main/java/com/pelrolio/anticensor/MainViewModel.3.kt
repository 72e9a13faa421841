package com.pelrolio.anticensor

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AuthField
import com.pelrolio.anticensor.model.AuthFormError
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.normalizeInviteCode
import java.util.concurrent.CancellationException

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "MainViewModel"
    }

    private val repository = AntiCensorRepository()

    private val sessionStore: SessionStore
    private val deviceKeyStore: DeviceKeyStore
    private var confirmedSameDeviceInviteCode: String? = null
    private var pendingRegisterAfterConfirm = false

    fun sendRegisterCode() {
        val email = uiState.registerEmail.trim()
        if (email.isBlank()) {
            showAuthError(AuthFormError("\u8bf7\u5148\u8f93\u5165\u90ae\u7bb1", AuthField.EMAIL))
            return
        }
        runBusyTask(
            busyMessage = "\u6b63\u5728\u53d1\u9001\u9a8c\u8bc1\u7801\u2026",
            onError = { message, error ->
                val fieldError = registerFieldError(error) ?: findApiRequestException(error)?.let {
                    // Only 400 and 409 are pinned to the email field; any other status falls
                    // through to a general message.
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
            // The countdown starts only after the send call returns, so a failed send leaves the
            // button usable.
            startVerificationCountdown()
            setMessage("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u3002")
        }
    }

    fun registerAccount() {
        // The same-device check is skipped only for the exact code the user already confirmed, so
        // editing the code brings the check back.
        submitRegistration(skipSameDeviceCheck = uiState.registerInviteCode == confirmedSameDeviceInviteCode)
    }

    fun confirmSameDeviceInvite() {
        confirmedSameDeviceInviteCode = uiState.registerInviteCode
        uiState = uiState.copy(
            showSameDeviceInviteDialog = false,
        )
        // The flag is cleared before resubmitting, and registration resumes only if the dialog was
        // opened by a submit.
        val shouldContinue = pendingRegisterAfterConfirm
        pendingRegisterAfterConfirm = false
        if (shouldContinue) {
            submitRegistration(skipSameDeviceCheck = true)
        }
    }

    fun dismissSameDeviceInvite() {
        // The rejected code is cleared so the next submit does not carry it again.
        pendingRegisterAfterConfirm = false
        uiState = uiState.copy(
            showSameDeviceInviteDialog = false,
            registerInviteCode = "",
        )
    }

    private fun submitRegistration(skipSameDeviceCheck: Boolean) {
        val username = uiState.registerUsername.trim()
        val nickname = uiState.registerNickname.trim()
        val email = uiState.registerEmail.trim()
        val code = uiState.registerCode.trim()
        val password = uiState.registerPassword
        val inviteCode = normalizeInviteCode(uiState.registerInviteCode)
        // Checks run in order and only the first failure is shown.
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

        // An empty code means no invite, while a non-empty code shorter than 4 characters is
        // rejected before any network call.
        if (inviteCode.isNotEmpty() && inviteCode.length < 4) {
            uiState = uiState.copy(registerInviteError = "\u9080\u8bf7\u7801\u65e0\u6548")
            setMessage()
            return
        }

        runBusyTask(
            busyMessage = "\u6b63\u5728\u6ce8\u518c\u2026",
            onError = { message, error ->
                showFieldErrorOrMessage(message, registerFieldError(error))
            },
        ) {
            // The hash is read once and reused for both the precheck and the bind.
            val deviceHash = deviceKeyStore.hardwareHash()
            if (inviteCode.isNotEmpty() && !skipSameDeviceCheck) {
                // A code already in the local list skips the remote precheck and goes straight to
                // same-device confirmation.
                val usedLocalInviteCode = inviteCode in sessionStore.loadLocalInviteCodes()
                val invitePrecheck = if (!usedLocalInviteCode) {
                    try {
                        repository.precheckInvite(inviteCode, deviceHash)
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so a cancelled task is not treated as a failed
                        // precheck.
                        if (e is CancellationException) throw e
                        Log.w(TAG, "Invite precheck failed, fall back to local codes", e)
                        null
                    }
                } else {
                    null
                }
                // A same-device verdict from the server, or a local code when no precheck ran,
                // both require confirmation.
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
                if (shouldConfirmSameDeviceInvite) {
                    // This lets confirmSameDeviceInvite resume the same submission.
                    pendingRegisterAfterConfirm = true
                    uiState = uiState.copy(
                        showSameDeviceInviteDialog = true,
                    )
                    setMessage()
                    return@runBusyTask
                }
            }

            val payload = repository.register(username, nickname, email, password, code)
            // A failed bind does not undo the account; its text is kept to show after login.
            val bindFailureMessage = if (inviteCode.isNotEmpty()) {
                try {
                    repository.bindInvite(payload.token, inviteCode, deviceHash)
                    null
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Log.w(TAG, "Invite bind after register failed", e)
                    userFacingError(e)
                }
            } else {
                null
            }

            onSessionReady(
                payload = payload,
                showWelcome = false,
                busyMessage = "\u6ce8\u518c\u767b\u5f55",
                message = "\u6ce8\u518c\u6210\u529f\uff0c\u5df2\u767b\u5f55\u3002",
            )
            // Username, nickname and email are kept, while the code, password and invite are
            // cleared.
            uiState = uiState.copy(
                authMode = AuthMode.LOGIN,
                registerCode = "",
                registerPassword = "",
                registerInviteCode = "",
                registerInviteError = null,
            )
            // This is set after onSessionReady so it is the last message set here.
            if (bindFailureMessage != null) {
                setMessage(
                    null,
                    "\u6ce8\u518c\u6210\u529f\uff0c\u9080\u8bf7\u7801\u672a\u7ed1\u5b9a\uff1a$bindFailureMessage",
                )
            }
        }
    }

}
