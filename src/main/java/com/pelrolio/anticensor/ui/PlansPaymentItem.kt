/*
 * Shows the payment-method picker for plan purchases, then a card for the latest recharge order
 * when that order is a plan order, then a divider. The chosen method is a string code kept in
 * state.planPurchaseMethod and changed only through the callback.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.ChoiceBar
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.GroupLabel

@Composable
internal fun PlansPaymentItem(
    state: AntiCensorUiState,
    onPlanPurchaseMethodChange: (String) -> Unit,
    onOpenLatestRechargePayment: () -> Unit,
    onCheckLatestRechargeOrder: () -> Unit,
) {
    GroupLabel("支付方式", Modifier.padding(top = 8.dp))
    ChoiceBar(
        options = listOf("支付宝" to "alipay", "微信" to "wxpay", "积分" to "points"),
        selected = state.planPurchaseMethod,
        onSelected = onPlanPurchaseMethodChange,
        modifier = Modifier.padding(top = 4.dp),
        fillWidth = true,
    )
    // Only orders of type anti_censor_plan appear here. Any other latest order, or none, skips
    // both the spacer and the card.
    state.latestRechargeOrder
        ?.takeIf { order -> order.orderType == "anti_censor_plan" }
        ?.let { order ->
            Spacer(Modifier.height(16.dp))
            PaymentOrderCard(
                order = order,
                watching = state.isPaymentWatching && state.paymentWatchOutTradeNo == order.outTradeNo,
                onOpen = onOpenLatestRechargePayment,
                onCheck = onCheckLatestRechargeOrder,
            )
        }
    Spacer(Modifier.height(16.dp))
    FadeDivider()
}
