/*
 * Immutable description of a purchasable plan, priced both in points and as an amount in a
 * currency.
 */
package com.pelrolio.anticensor.model

data class AntiCensorPlan(
    val id: String,
    val name: String,
    val durationDays: Int,
    val pointsPrice: Int,
    val priceAmount: Double,
    val currency: String,
    val description: String?,
    val isActive: Boolean
)
