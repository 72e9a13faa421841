package com.pelrolio.anticensor

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.ApiRequestException
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.model.AntiCensorConfig
import com.pelrolio.anticensor.model.AuthField
import com.pelrolio.anticensor.model.AuthFormError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AntiCensorRepository()

    companion object {
        private const val TAG = "MainViewModel"
    }

    private lateinit var deviceKeyStore: DeviceKeyStore

    private var verificationCountdownJob: Job? = null

    private fun showFieldErrorOrMessage(text: String, fieldError: AuthFormError?) {
        if (fieldError != null) {
            showAuthError(fieldError)
            return
        }
        uiState = uiState.copy(authError = null)
        setMessage(error = text)
    }

    private fun loginFieldError(error: Throwable): AuthFormError? {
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
        var current: Throwable? = error
        while (current != null) {
            if (current is CancellationException) return false
            current = current.cause
        }

        val apiError = error.findApiRequestException() ?: return true
        if (apiError.statusCode == 404 && apiError.url.contains("/payments/orders/")) return false
        return apiError.statusCode !in setOf(400, 401, 403, 409, 422, 429)
    }

    private fun Throwable.findApiRequestException(): ApiRequestException? {
        var current: Throwable? = this
        while (current != null) {
            if (current is ApiRequestException) return current
            current = current.cause
        }
        return null
    }

    private fun setMessage(message: String? = null, error: String? = null) {
        uiState = uiState.copy(message = message, error = error)
    }

    private suspend fun authorizeNodeSessionLenient(config: AntiCensorConfig) {
        if (config.fallback == null) {
            repository.authorizeNodeSession(config)
            return
        }

        val result = runCatching {
            withTimeoutOrNull(8_000) {
                repository.authorizeNodeSession(config)
            }
        }
        // A timeout yields null and is handled like a failure.
        if (result.getOrNull() == null) {
            val reason = result.exceptionOrNull()?.message.orEmpty()
            Log.w(TAG, "direct node authorize skipped, relying on backend push: $reason")
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(
                    egressMessage = "" + reason + "），已改由后端下发授权并继续连接"
                )
            )
        }
    }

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
        verificationCountdownJob?.cancel()
        verificationCountdownJob = viewModelScope.launch {
            for (remaining in seconds downTo 1) {
                uiState = uiState.copy(verificationCountdownSeconds = remaining)
                delay(1_000)
            }
            uiState = uiState.copy(verificationCountdownSeconds = 0)
            verificationCountdownJob = null
        }
    }
}
