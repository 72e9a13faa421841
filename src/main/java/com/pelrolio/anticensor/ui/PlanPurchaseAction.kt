/*
 * Builds a no-argument click handler that forwards the plan's id to the purchase callback.
 */
package com.pelrolio.anticensor.ui

import com.pelrolio.anticensor.model.AntiCensorPlan

internal fun PlanPurchaseAction(
    onPlanPurchase: (String) -> Unit,
    plan: AntiCensorPlan,
): () -> Unit = { onPlanPurchase(plan.id) }
