package com.pelrolio.anticensor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.model.AppScreen
import kotlinx.coroutines.Job

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var paymentStatusJob: Job? = null
    private val repository = AntiCensorRepository()

    fun purchasePlan(planId: String) {
        val token = uiState.antiCensorToken ?: run {
            setMessage(null, "请先登录。")
            return
        }
        val plan = uiState.plans.firstOrNull { it.id == planId } ?: run {
            setMessage(null, "套餐不存在，请刷新后重试。")
            return
        }
        if (uiState.planPurchaseMethod == "points") {
            // A points price of zero or less means this plan cannot be bought with points.
            if (plan.pointsPrice <= 0) {
                setMessage(null, "该套餐不支持积分购买。")
                return
            }
            // With no user loaded the balance counts as 0. Since the price is above 0, the
            // purchase is rejected.
            val balance = uiState.user?.points ?: 0
            if (balance < plan.pointsPrice) {
                setMessage(null, "积分不足，需要 ${plan.pointsPrice} 积分。")
                return
            }
            runBusyTask("正在购买…") {
                repository.purchasePlan(token, planId)
                // Reload the dashboard after the purchase so the home screen shows the new
                // balance.
                loadDashboard(token)
                uiState = uiState.copy(
                    screen = AppScreen.HOME,
                    diagnostics = uiState.diagnostics.copy(
                        lastMessage = "已使用 ${plan.pointsPrice} 积分购买 ${plan.name}"
                    )
                )
                setMessage("购买成功。", null)
            }
            // Return here so a points purchase never falls through to creating a payment order.
            return
        }
        // Other purchase methods create a payment order and wait for it to be paid.
        runBusyTask("正在创建订单…") {
            val order = repository.createAntiCensorPlanOrder(token, planId, uiState.planPurchaseMethod)
            uiState = uiState.copy(
                paymentOrder = order,
                isWaitingForPayment = true,
                paymentOrderNo = order.outTradeNo,
                diagnostics = uiState.diagnostics.copy(lastMessage = "已创建 VPN 套餐订单 ${order.outTradeNo}")
            )
            // The watcher starts even if the payment page failed to open, so an order paid some
            // other way is still picked up. The success message is shown only when it opened.
            val opened = openPayment(getApplication(), order)
            startPaymentStatusWatcher(order)
            if (opened) {
                setMessage("订单已创建，支付完成后自动生效。", null)
            }
        }
    }

    fun purchaseDays() {
        val token = uiState.antiCensorToken ?: run {
            setMessage(null, "请先登录。")
            return
        }
        val days = uiState.purchaseDaysInput.toIntOrNull()
        val settings = uiState.purchaseSettings
        // Both bounds are inclusive, and non-numeric input is rejected like an out-of-range value.
        if (days == null || days < settings.minDays || days > settings.maxDays) {
            setMessage(null, "购买天数需在 ${settings.minDays} 到 ${settings.maxDays} 天之间。")
            return
        }
        if (settings.pointsPerDay <= 0) {
            setMessage(null, "积分按天购买暂未开放。")
            return
        }
        // For example, 30 days at 10 points per day costs 300 points.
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
                screen = AppScreen.HOME,
                diagnostics = uiState.diagnostics.copy(
                    lastMessage = "已使用 $pointsCost 积分购买 $days 天 VPN 时长"
                )
            )
            setMessage("购买成功。", null)
        }
    }

    fun checkManualOrder() {
        val token = uiState.antiCensorToken ?: run {
            setMessage(null, "请先登录。")
            return
        }
        // Trim first so input made only of spaces counts as blank.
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
                // The order is now settled, so any running payment watcher is stopped. The safe
                // call skips this when none was started.
                paymentStatusJob?.cancel()
                uiState = uiState.copy(
                    paymentOrderNo = null,
                    manualOrderNoInput = "",
                    isWaitingForPayment = false,
                    diagnostics = uiState.diagnostics.copy(
                        lastMessage = "订单 $orderNo 补单成功"
                    )
                )
                setMessage("补单成功。", null)
                showToast("补单成功。")
        }
    }
}
