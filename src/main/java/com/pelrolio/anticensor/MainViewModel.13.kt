package com.pelrolio.anticensor

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.ApiRequestException
import com.pelrolio.anticensor.data.RuntimeConfigPreparer
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AntiCensorConfig
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.PreparedRuntimeProfile
import com.pelrolio.anticensor.model.RechargeOrderSummary
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    internal val sessionStore: SessionStore,
    private val runtimeConfigPreparer: RuntimeConfigPreparer,
) : AndroidViewModel(application) {

    companion object

    internal val repository = AntiCensorRepository()

    private var paymentStatusJob: Job? = null

    internal var preferUdp: Boolean = false

    internal var connectionHeartbeatJob: Job? = null

    private fun startPaymentStatusWatcher(order: RechargeOrderSummary) {
        val token = getUiState().antiCensorToken ?: return
        paymentStatusJob?.cancel()
        paymentStatusJob = viewModelScope.launch {
            // With a five-minute deadline and a 4 s delay before each poll, this makes roughly 75
            // polls.
            val deadline = System.currentTimeMillis() + 5 * 60 * 1000L
            var cycle = 0
            while (isActive && System.currentTimeMillis() < deadline) {
                delay(4_000L)
                val currentOrder = getUiState().latestRechargeOrder
                // A replaced or cleared order ends this watcher and clears the pending payment
                // state.
                if (currentOrder == null || currentOrder.outTradeNo != order.outTradeNo) {
                    setUiState(getUiState().copy(paymentPending = false, paymentToken = null))
                    return@launch
                }

                // Every fourth poll uses checkRechargeOrder, the others getRechargeOrder.
                val statusResult = runCatching {
                    // The first poll (cycle 0) and every fourth after it use checkRechargeOrder.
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
                    setUiState(getUiState().copy(latestRechargeOrder = currentOrder.copy(status = nextStatus)))
                    if (statusPayload.paid || nextStatus == "paid") {
                        loadDashboard(token)
                        setUiState(
                            getUiState().copy(
                                paymentPending = false,
                                paymentToken = null,
                                latestRechargeOrder = currentOrder.copy(status = "paid"),
                                diagnostics = getUiState().diagnostics.copy(
                                    detail = "订单 ${order.outTradeNo} 支付成功并已刷新",
                                ),
                            ),
                        )
                        setMessage(paymentSuccessMessage(currentOrder.orderType))
                        showPaymentSuccessToast(currentOrder.orderType)
                        return@launch
                    }
                }

                // Failed polls only record the message. Polling continues until the deadline.
                statusResult.exceptionOrNull()?.let { error ->
                    setUiState(
                        getUiState().copy(
                            diagnostics = getUiState().diagnostics.copy(
                                message = error.message ?: error.javaClass.simpleName,
                            ),
                        ),
                    )
                }
                cycle += 1
            }

            // On timeout, only report it if this order is still the one shown.
            if (getUiState().latestRechargeOrder?.outTradeNo == order.outTradeNo) {
                setUiState(getUiState().copy(paymentPending = false, paymentToken = null))
                setMessage("尚未收到支付结果，已支付请点“检查到账”。")
            }
        }
    }

    private fun paymentSuccessMessage(orderType: String): String =
        if (orderType == "anti_censor_plan") "支付成功，套餐已生效。" else "充值成功。"

    private fun showPaymentSuccessToast(orderType: String) {
        showToast(paymentSuccessMessage(orderType))
    }

    private fun showToast(message: String) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show()
    }

    private fun openPayment(context: Context, order: RechargeOrderSummary): Boolean {
        // Tried in order: urlscheme, then payUrl, then qrcode. Blank and duplicate addresses are
        // skipped.
        val candidates = listOfNotNull(order.urlscheme, order.payUrl, order.qrcode)
            .filter { it.isNotBlank() }
            .distinct()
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
                setUiState(
                    getUiState().copy(
                        diagnostics = getUiState().diagnostics.copy(
                            detail = "已尝试拉起 ${order.channel} 支付",
                        ),
                    ),
                )
                // The first address that some app accepts wins. Only ActivityNotFoundException
                // moves on to the next address.
                return true
            } catch (e: ActivityNotFoundException) {
                // No app handles this address; try the next one.
            }
        }
        setMessage(message = "无法打开支付页面。")
        return false
    }

    internal fun persistConfigArtifacts(config: AntiCensorConfig?): PreparedRuntimeProfile? {
        if (config == null) return null
        // The config is saved even when preparing the runtime profile fails, in which case null is
        // returned.
        sessionStore.saveConfig(config)
        return runCatching {
            runtimeConfigPreparer.prepare(config = config, trafficMode = getUiState().trafficMode, preferUdp = preferUdp)
        }.onSuccess { profile ->
            sessionStore.saveRuntimeProfile(profile)
        }.onFailure { error ->
            setUiState(
                getUiState().copy(
                    diagnostics = getUiState().diagnostics.copy(
                        message = error.message ?: "本地运行配置写入失败",
                    ),
                ),
            )
        }.getOrNull()
    }

    private fun startConnectionHeartbeat(token: String, config: AntiCensorConfig) {
        // Cancels any earlier heartbeat so only one runs per view model.
        connectionHeartbeatJob?.cancel()
        connectionHeartbeatJob = viewModelScope.launch {
            connectionHeartbeat(config, token)
        }
    }

    internal fun heartbeatBaseDelaySeconds(config: AntiCensorConfig): Long {
        // Half the renew interval, kept within 30..120 s. For example, 600 gives 120 and 40 gives
        // 30.
        return (config.renewAfterSeconds / 2).coerceIn(30, 120).toLong()
    }

    internal fun heartbeatBackoffSeconds(retryCount: Int): Long {
        // Exponent is clamped to 0..4, so retryCount 0 or 1 gives 30 s, 3 gives 120 s, and 5 or
        // more gives 480 s capped to 300. Jitter of 0..15 s is then added, and the total is capped
        // at 300 again, so late retries always land exactly on 300.
        val exponent = (retryCount - 1).coerceIn(0, 4)
        val backoff = (30.0 * 2.0.pow(exponent.toDouble())).coerceAtMost(300.0)
        return (backoff.toLong() + Random.nextLong(0L, 16L)).coerceAtMost(300L)
    }

    /**
     * SSL, timeout, connect and unknown-host exceptions are all IOExceptions, so they must be
     * matched before the IOException branch. A null status code yields "http_unknown".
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
}
