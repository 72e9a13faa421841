/*
 * Immutable snapshot of the service's state: whether it is active, expiry and remaining days,
 * current plan and node, and config version.
 */
package com.pelrolio.anticensor.model

data class AntiCensorStatus(
    val isActive: Boolean,
    val expiresAt: String?,
    val remainingDays: Int,
    val currentPlanName: String?,
    val currentNodeName: String?,
    val currentNodeRegion: String?,
    val configVersion: Int,
)
