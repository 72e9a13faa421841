/*
 * Header for the plan list. When a subscription status exists, it shows the remaining days if
 * active, or "not subscribed" otherwise. With no status at all, it falls back to the points
 * balance.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.runtime.Composable

import com.pelrolio.anticensor.model.AntiCensorUiState

@Composable
internal fun PlansHeaderItem(
    state: AntiCensorUiState,
    points: Int,
) {
    PageHeader(
        title = "选择套餐",
        subtitle = state.status?.let { subscription ->
            if (subscription.isActive) "订阅中 · 剩余 ${subscription.remainingDays} 天" else "当前未订阅"
        } ?: "积分余额 $points",
    )
}
