/*
 * Keeps a connection session alive by sending periodic heartbeats to the backend, renewing the
 * session before it expires and switching to the UDP fallback when the server asks for it. One run
 * call holds the current config, the failure count and the delay. It reads and writes the view
 * model's UI state, its preferUdp flag and its heartbeat job reference, and it drives the VPN
 * service directly. A lost login, a missing session or a failure close to expiry ends the loop.
 * Other failures retry with backoff while the session still has time left.
 */
package com.pelrolio.anticensor

import android.app.Application
import android.net.Uri
import android.os.Build
import android.util.Log

import com.pelrolio.anticensor.data.ApiRequestException
import com.pelrolio.anticensor.data.ErrorReportService
import com.pelrolio.anticensor.model.AntiCensorConfig
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.service.AntiCensorVpnService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ConnectionHeartbeatLoop(
    private val config: AntiCensorConfig,
    private val viewModel: MainViewModel,
    private val token: String
) {
    suspend fun run(scope: CoroutineScope) {
        var currentConfig = config
        var failureCount = 0
        // Starts at the base delay for this config. It goes back to the base after each success
        // and is replaced by a backoff value after each ordinary failure.
        var delaySeconds = viewModel.heartbeatBaseDelaySeconds(currentConfig)
        // Keeps beating until the surrounding scope is cancelled.
        for (ignored in generateSequence { scope.takeIf { it.isActive }?.let { Unit } }) {
            // Waits before each beat, so the first heartbeat happens one full delay after the loop
            // starts.
            delay(delaySeconds * 1_000L)
            try {
                // The server replies with the transport it wants the client to use, and only the
                // value "udp" triggers a switch.
                val heartbeatTransport = viewModel.repository.heartbeatConnectionSession(
                    token,
                    viewModel.deviceKeyStore,
                    currentConfig.sessionId
                )
                val currentFallback = currentConfig.fallback
                // Switches at most once, because preferUdp and the active transport stop later
                // beats from reconnecting again. A config without a fallback never switches.
                if (heartbeatTransport == "udp" && currentFallback != null && !viewModel.preferUdp && viewModel.uiState.activeTransport != "udp") {
                    viewModel.preferUdp = true
                    // preferUdp is set before this call. If the call returns null, the flag stays
                    // set and the VPN is not reconnected, so later beats do not retry the switch.
                    val fallbackProfile = viewModel.persistConfigArtifacts(currentConfig)
                    if (fallbackProfile != null) {
                        viewModel.uiState = viewModel.uiState.copy(
                            runtimeProfile = fallbackProfile,
                            diagnostics = viewModel.uiState.diagnostics.copy(
                                lastAction = "服务端提示 TCP 被封锁，正在切换到 UDP 备用通道"
                            )
                        )
                        AntiCensorVpnService.connect(
                            viewModel.getApplication<Application>(),
                            currentConfig.sessionId,
                            currentConfig.remark,
                            currentConfig.server,
                            currentConfig.port,
                            fallbackProfile.singBoxConfigJson
                        )
                    }
                }
                // Example: with 300 seconds left and renewAfterSeconds of 600, 300 <= 600, so the
                // session is renewed on this beat.
                val remainingBeforeRenew = viewModel.secondsUntil(currentConfig.expiresAt)
                if (remainingBeforeRenew <= currentConfig.renewAfterSeconds) {
                    val renewedSession = viewModel.repository.renewConnectionSession(
                        token,
                        viewModel.deviceKeyStore,
                        currentConfig.sessionId
                    )
                    viewModel.authorizeNodeSessionLenient(renewedSession)
                    // Replacing currentConfig makes later heartbeats, expiry checks and the next
                    // base delay use the renewed session.
                    currentConfig = renewedSession
                    // Keeps the previous runtime profile when the renewed artifacts could not be
                    // persisted.
                    val renewedProfile = viewModel.persistConfigArtifacts(renewedSession) ?: viewModel.uiState.runtimeProfile
                    viewModel.uiState = viewModel.uiState.copy(
                        config = renewedSession,
                        runtimeProfile = renewedProfile,
                        diagnostics = viewModel.uiState.diagnostics.copy(
                            lastAction = "连接会话已自动续期"
                        )
                    )
                }
                // A successful beat clears the failure streak, so backoff starts over at the next
                // failure.
                failureCount = 0
                delaySeconds = viewModel.heartbeatBaseDelaySeconds(currentConfig)
            } catch (error: Throwable) {
                // Lets coroutine cancellation end the loop instead of being counted as a heartbeat
                // failure.
                if (error is CancellationException) throw error
                // A 401 means the login is no longer valid. The VPN is stopped, the stored session
                // is cleared and the UI state is replaced with a fresh one that keeps only the
                // diagnostics.
                if (error is ApiRequestException && (error.statusCode == 401)) {
                    // Drops the view model's reference to this job before the loop returns.
                    viewModel.connectionHeartbeatJob = null
                    AntiCensorVpnService.disconnect(viewModel.getApplication<Application>())
                    viewModel.sessionStore.clearSession()
                    viewModel.uiState = AntiCensorUiState(
                        isBootstrapping = false,
                        diagnostics = viewModel.uiState.diagnostics.copy(
                            lastError = "heartbeat unauthorized",
                            lastAction = "心跳认证失效，已停止连接"
                        ),
                        errorMessage = "登录状态已失效，请重新登录后连接。"
                    )
                    return
                }
                // A 404 means the server ended this connection session. Unlike a 401, the stored
                // login is kept and only the connection is dropped, leaving the stage IDLE.
                if (error is ApiRequestException && (error.statusCode == 404)) {
                    viewModel.connectionHeartbeatJob = null
                    AntiCensorVpnService.disconnect(viewModel.getApplication<Application>())
                    viewModel.uiState = viewModel.uiState.copy(
                        connectionStage = ConnectionStage.IDLE,
                        diagnostics = viewModel.uiState.diagnostics.copy(
                            lastError = "heartbeat session not found",
                            lastAction = "连接会话已在服务端结束，已断开"
                        ),
                        statusMessage = null,
                        errorMessage = "连接会话已失效，请重新连接。"
                    )
                    return
                }
                // Every other error counts toward the backoff and is reported with the context
                // below.
                failureCount += 1
                val remainingSeconds = viewModel.secondsUntil(currentConfig.expiresAt)
                ErrorReportService.reportAggregatedNonFatal(
                    throwable = error,
                    category = "connection_heartbeat",
                    errorFamily = viewModel.heartbeatErrorFamily(error),
                    context = mapOf(
                        "remainingSeconds" to remainingSeconds,
                        "connectionStage" to viewModel.uiState.connectionStage.name,
                        "retryCount" to failureCount,
                        "networkTransports" to viewModel.activeNetworkTransports(),
                        "trafficMode" to viewModel.uiState.trafficMode.name,
                        "apiHost" to Uri.parse("https://api.service.example/api/v1").host,
                        "androidSdk" to Build.VERSION.SDK_INT,
                        "nodeHash" to viewModel.shortHash(currentConfig.server)
                    )
                )
                // With a minute or less until expiry there is no time left to retry, so the loop
                // marks the connection as errored and stops.
                if (remainingSeconds <= 60L) {
                    Log.e("MainViewModel", "connection heartbeat failed", error)
                    viewModel.uiState = viewModel.uiState.copy(
                        connectionStage = ConnectionStage.ERROR,
                        diagnostics = viewModel.uiState.diagnostics.copy(
                            lastError = error.message
                        ),
                        errorMessage = viewModel.userFacingError(error)
                    )
                    return
                } else {
                    // The node token is still valid, so retry with backoff instead of dropping the connection.
                    delaySeconds = viewModel.heartbeatBackoffSeconds(failureCount)
                    Log.w("MainViewModel", "backend heartbeat failed while node token is still valid", error)
                    // The status message rounds down to whole minutes, so 179 seconds left shows 2
                    // minutes. Any earlier error message is cleared.
                    viewModel.uiState = viewModel.uiState.copy(
                        diagnostics = viewModel.uiState.diagnostics.copy(
                            lastError = error.message,
                            lastAction = "后端暂时不可用，节点本地授权仍有效"
                        ),
                        statusMessage = "服务器暂时不可用，当前连接约可继续使用 ${remainingSeconds / 60} 分钟。",
                        errorMessage = null
                    )
                }
            }
        }
    }
}
