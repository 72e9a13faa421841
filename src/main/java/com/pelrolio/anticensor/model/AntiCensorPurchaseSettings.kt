/*
 * Immutable points-per-day rate with lower and upper limits on the number of days.
 */
package com.pelrolio.anticensor.model

data class AntiCensorPurchaseSettings(
    val pointsPerDay: Int,
    val minDays: Int,
    val maxDays: Int
)
