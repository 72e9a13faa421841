package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorPlan
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.RechargeOrderSummary
import com.pelrolio.anticensor.ui.components.FlatRow
import com.pelrolio.anticensor.ui.components.InfoCard
import com.pelrolio.anticensor.ui.components.InfoRow
import com.pelrolio.anticensor.ui.components.PrimaryButton
import com.pelrolio.anticensor.ui.components.TextAction
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white60

/**
 * Plans: the header, the payment method (and the latest plan order), one row per plan, then the
 * buy-by-days block. A plan is bought with the method chosen above it.
 */
@Composable
internal fun PlansScreen(
    state: AntiCensorUiState,
    onPlanPurchase: (String) -> Unit,
    onPurchaseDaysChange: (String) -> Unit,
    onPurchaseDays: () -> Unit,
    onPlanPurchaseMethodChange: (String) -> Unit,
    onOpenLatestRechargePayment: () -> Unit,
    onCheckLatestRechargeOrder: () -> Unit,
) {
    val points = state.user?.points ?: 0
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 48.dp),
    ) {
        item { PlansHeaderItem(state, points = points) }
        item { PlansPaymentItem(state, onPlanPurchaseMethodChange, onOpenLatestRechargePayment, onCheckLatestRechargeOrder) }
        items(state.plans, key = { it.id }) { plan ->
            PlanRow(plan, byPoints = state.planPurchaseMethod == "points", onClick = PlanPurchaseAction(onPlanPurchase, plan))
        }
        purchaseDaysSection(
            requiredPoints = (state.purchaseDaysInput.toIntOrNull() ?: 0) * state.purchaseSettings.pointsPerDay,
            points = points,
            state = state,
            settings = state.purchaseSettings,
            onPurchaseDaysChange = onPurchaseDaysChange,
            onPurchaseDays = onPurchaseDays,
        )
    }
}

// The price shown is the one the chosen method pays: points, or the money amount.
@Composable
private fun PlanRow(plan: AntiCensorPlan, byPoints: Boolean, onClick: () -> Unit) {
    FlatRow(
        title = plan.name,
        detail = listOfNotNull("${plan.durationDays} 天", plan.description?.takeIf { it.isNotBlank() }).joinToString(" · "),
        onClick = onClick,
        trailing = {
            Text(
                if (byPoints) "${plan.pointsPrice} 积分" else "%.2f %s".format(plan.priceAmount, plan.currency),
                color = white,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    )
}

/**
 * A payment order: what it buys, its number and status, the way to its payment page and a status
 * check. While [watching], the app is polling this order by itself.
 */
@Composable
internal fun PaymentOrderCard(
    order: RechargeOrderSummary,
    watching: Boolean,
    onOpen: () -> Unit,
    onCheck: () -> Unit,
) {
    InfoCard(order.title.ifBlank { "订单" }) {
        InfoRow("金额", "%.2f".format(order.amount))
        InfoRow("积分", order.points.toString())
        InfoRow("订单号", order.outTradeNo)
        InfoRow(
            "状态",
            when (order.status) {
                "pending" -> "待支付"
                "paid" -> "已支付"
                else -> order.status
            },
        )
        if (watching) {
            Text("正在等待支付结果…", color = white60, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PrimaryButton(text = "去支付", onClick = onOpen, modifier = Modifier.weight(1f))
            TextAction(text = "查询状态", onClick = onCheck)
        }
    }
}
