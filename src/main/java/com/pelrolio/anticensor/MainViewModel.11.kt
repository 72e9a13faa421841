package com.pelrolio.anticensor

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.ApiRequestException
import com.pelrolio.anticensor.data.ErrorReportService
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AuthFormError
import com.pelrolio.anticensor.model.ConnectionStage
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AntiCensorRepository()
    private val sessionStore = SessionStore(application)

    private suspend fun refreshClientGeo(token: String) {
        val current = uiState
        if (
            current.connectionStage == ConnectionStage.CONNECTED ||
            current.connectionStage == ConnectionStage.CONNECTING
        ) {
            return
        }

        val result = runCatching {
            repository.getClientGeo(token)
        }
        val error = result.exceptionOrNull()
        // Rethrow cancellation so the coroutine stops instead of treating it as a failed lookup.
        if (error is CancellationException) {
            throw error
        }
        // Any other failure is dropped and the previous clientGeo stays in place.
        val geo = result.getOrNull() ?: return
        // Skip the update if a connection started while the lookup was running.
        val latest = uiState
        if (
            latest.connectionStage == ConnectionStage.CONNECTED ||
            latest.connectionStage == ConnectionStage.CONNECTING
        ) {
            return
        }
        // Persist first, then publish to the UI state.
        sessionStore.saveClientGeo(geo)
        uiState = uiState.copy(clientGeo = geo)
    }

    private suspend fun <T> loadDashboardSection(
        sectionName: String,
        attempts: Int = 3,
        block: suspend () -> T
    ): Result<T> {
        var lastError: Throwable? = null
        // The backoff grows linearly: with 3 attempts it waits 700 ms, then 1400 ms, for 2100 ms
        // at most.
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
            // An expired session (401) returns at once and is never retried.
            if (error.isAuthExpired()) {
                return result
            }
            // The final attempt never retries, so the loop returns from inside when attempts is
            // positive.
            val shouldRetry = error.isTransientDashboardError() && attempt < attempts - 1
            if (!shouldRetry) {
                return result
            }
            val delayMillis = 700L * (attempt + 1)
            Log.w("MainViewModel", "Dashboard section $sectionName failed, retry ${attempt + 1}/$attempts", error)
            delay(delayMillis)
        }
        // Reached only when attempts is zero or less, which leaves lastError null.
        return Result.failure(lastError ?: IllegalStateException("加载 $sectionName 失败"))
    }

    private fun Throwable.isAuthExpired(): Boolean {
        return this is ApiRequestException && statusCode == 401
    }

    private fun Throwable.isTransientDashboardError(): Boolean {
        return when (this) {
            is ApiRequestException -> statusCode == null || statusCode == 408 || statusCode == 429 || statusCode >= 500
            is IOException -> true
            else -> false
        }
    }

    private fun runBusyTask(
        busyMessage: String,
        errorMapper: (Throwable) -> String = ::userFacingError,
        onError: ((String, Throwable) -> Unit)? = null,
        block: suspend () -> Unit
    ) {
        viewModelScope.launch {
            // Clear earlier messages so only this task's outcome shows.
            uiState = uiState.copy(
                isBusy = true,
                infoMessage = null,
                errorMessage = null,
                busyMessage = busyMessage
            )
            runCatching { block() }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    // The final state reset below is skipped on cancellation, so busy flags are
                    // cleared here.
                    uiState = uiState.copy(isBusy = false, busyMessage = null)
                    throw throwable
                }
                val message = errorMapper(throwable)
                var reported = true
                if (shouldReportUiTaskFailure(throwable)) {
                    Log.e("MainViewModel", "Task failed while showing message: $busyMessage", throwable)
                    ErrorReportService.reportNonFatal(
                        throwable = throwable,
                        source = "ui_task",
                        metadata = mapOf(
                            "taskMessage" to busyMessage,
                            "screen" to uiState.currentScreen.name,
                            "connectionStage" to uiState.connectionStage.name
                        )
                    )
                } else {
                    reported = false
                    Log.i("MainViewModel", "Task rejected by expected API response while showing message: $busyMessage")
                }
                // Reported failures keep the raw exception text in diagnostics, and expected
                // rejections reuse the user-facing message.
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
                    diagnostics = uiState.diagnostics.copy(errorMessage = debugMessage),
                )
                // When onError is given, it replaces the default error message.
                if (onError != null) {
                    onError(message, throwable)
                } else {
                    setMessage(error = message)
                }
            }
            // Runs after success or a handled failure, and also clears isLoading.
            uiState = uiState.copy(isLoading = false, isBusy = false, busyMessage = null)
        }
    }

    private fun showAuthError(error: AuthFormError) {
        uiState = uiState.copy(infoMessage = null, errorMessage = null, authError = error)
    }

    companion object
}
