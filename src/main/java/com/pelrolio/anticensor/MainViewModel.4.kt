package com.pelrolio.anticensor

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.model.AuthField
import com.pelrolio.anticensor.model.AuthFormError
import kotlinx.coroutines.Job

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AntiCensorRepository()
    private var paymentStatusJob: Job? = null

    fun loginWithPassword() {
        // Only the account is trimmed. The password is used exactly as typed, though a
        // whitespace-only password still counts as blank.
        val usernameOrEmail = uiState.usernameOrEmail.trim()
        val password = uiState.password
        if (usernameOrEmail.isBlank() || password.isBlank()) {
            // When both fields are empty, only the account error is shown.
            showAuthError(
                if (usernameOrEmail.isBlank()) {
                    AuthFormError("请输入用户名或邮箱", AuthField.ACCOUNT)
                } else {
                    AuthFormError("请输入密码", AuthField.PASSWORD)
                }
            )
            return
        }

        runBusyTask(
            message = "正在登录…",
            errorMapper = { loginWithPasswordErrorMapper(it) },
            onError = { text, throwable ->
                showFieldErrorOrMessage(text, loginFieldError(throwable))
            }
        ) {
            val payload = repository.loginWithPassword(usernameOrEmail, password)
            onSessionReady(payload, false, loginMethod = "账号密码登录", successMessage = "登录成功。")
        }
    }

    fun refreshDashboard() {
        // Without a token, the refresh is skipped with no message.
        val token = uiState.antiCensorToken ?: return
        runBusyTask("正在刷新…") {
            loadDashboard(token)
            setMessage("已刷新。")
        }
    }

    fun createRechargeOrder(context: Context) {
        val token = uiState.antiCensorToken ?: run {
            setMessage(error = "请先登录。")
            return
        }
        // Non-numeric text, zero, negative values and numbers beyond Int range all end up here.
        // For example, "0" and "-5" are rejected and "100" is accepted.
        val points = uiState.rechargePointsInput.toIntOrNull()?.takeIf { it > 0 } ?: run {
            setMessage(error = "请输入正确的充值积分数量。")
            return
        }
        runBusyTask("正在创建订单…") {
            val order = repository.createRechargeOrder(
                token = token,
                points = points,
                type = uiState.rechargeChannel
            )
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(
                    latestMessage = "已创建充值订单 ${order.outTradeNo}"
                ),
                latestRechargeOrder = order,
                shouldOpenLatestRechargeOrder = true,
                pendingAutoOpenRechargeOutTradeNo = order.outTradeNo
            )
            val opened = openPayment(context, order)
            // The watcher starts even if the payment page could not be opened, so a payment made
            // another way is still picked up.
            startPaymentStatusWatcher(order)
            // The hint is shown only when the payment page actually opened.
            if (opened) {
                setMessage("订单已创建，支付完成后会自动提示。")
            }
        }
    }

    fun openLatestRechargePayment(context: Context) {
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
            val paymentCheck = repository.checkRechargeOrder(token, order.outTradeNo)
            if (!paymentCheck.paid) {
                // The order stays unpaid here and its watcher keeps running. Only the recorded
                // status is updated.
                val orderDetail = repository.getRechargeOrder(token, order.outTradeNo)
                uiState = uiState.copy(
                    diagnostics = uiState.diagnostics.copy(
                        latestMessage = "检查充值订单 ${order.outTradeNo}，状态 ${orderDetail.status}"
                    ),
                    latestRechargeOrder = order.copy(status = orderDetail.status)
                )
                return@runBusyTask setMessage(paymentCheck.message ?: "订单尚未到账。")
            }
            loadDashboard(token)
            // The order is confirmed paid, so the watcher started for it is stopped.
            paymentStatusJob?.cancel()
            // A paid order no longer needs to be opened automatically.
            uiState = uiState.copy(
                diagnostics = uiState.diagnostics.copy(
                    latestMessage = "充值订单 ${order.outTradeNo} 已到账"
                ),
                latestRechargeOrder = order.copy(status = "paid"),
                shouldOpenLatestRechargeOrder = false,
                pendingAutoOpenRechargeOutTradeNo = null
            )
            setMessage(paymentSuccessMessage(order.orderType))
            showPaymentSuccessToast(order.orderType)
        }
    }

}
