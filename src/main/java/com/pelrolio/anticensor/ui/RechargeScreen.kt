package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.ChoiceBar
import com.pelrolio.anticensor.ui.components.GroupLabel
import com.pelrolio.anticensor.ui.components.LineField
import com.pelrolio.anticensor.ui.components.PrimaryButton
import com.pelrolio.anticensor.ui.components.TextAction

/**
 * Recharge points: amount and channel, the order button, the latest recharge order, and a check of
 * any order by its number. The inputs stay raw text; the view model reads and checks them.
 */
@Composable
internal fun RechargeScreen(
    state: AntiCensorUiState,
    onRechargePointsChange: (String) -> Unit,
    onRechargeChannelChange: (String) -> Unit,
    onCreateRechargeOrder: () -> Unit,
    onOpenLatestRechargePayment: () -> Unit,
    onCheckLatestRechargeOrder: () -> Unit,
    onManualOrderNoChange: (String) -> Unit,
    onCheckManualOrder: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 48.dp),
    ) {
        item {
            PageHeader("充值积分", "积分余额 ${state.user?.points ?: 0}")
            LineField(
                value = state.rechargePointsInput,
                onValueChange = onRechargePointsChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("充值积分") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            GroupLabel("支付渠道", Modifier.padding(top = 16.dp))
            ChoiceBar(
                options = listOf("支付宝" to "alipay", "微信" to "wxpay"),
                selected = state.rechargeChannel,
                onSelected = onRechargeChannelChange,
                modifier = Modifier.padding(top = 4.dp),
                fillWidth = true,
            )
            Spacer(Modifier.height(16.dp))
            PrimaryButton(text = "创建订单", onClick = onCreateRechargeOrder, modifier = Modifier.fillMaxWidth())
            SectionGap()
        }
        // Plan orders are shown on the plans screen; this one shows the other orders.
        state.latestRechargeOrder
            ?.takeIf { order -> order.orderType != "anti_censor_plan" }
            ?.let { order ->
                item {
                    PaymentOrderCard(
                        order = order,
                        watching = state.isPaymentWatching && state.paymentWatchOutTradeNo == order.outTradeNo,
                        onOpen = onOpenLatestRechargePayment,
                        onCheck = onCheckLatestRechargeOrder,
                    )
                    SectionGap()
                }
            }
        item {
            GroupLabel("按订单号查询")
            LineField(
                value = state.manualOrderNoInput,
                onValueChange = onManualOrderNoChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("订单号") },
                trailing = { TextAction(text = "查询", onClick = onCheckManualOrder) },
            )
        }
    }
}
