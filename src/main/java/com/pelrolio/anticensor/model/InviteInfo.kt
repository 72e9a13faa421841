package com.pelrolio.anticensor.model

/**
 * pendingPoints truncates, so 36 pending hours at 10 points per day gives 15, and 30 hours gives
 * 12.
 */
data class InviteInfo(
    val enabled: Boolean,
    val code: String,
    val shareUrl: String?,
    val pendingHours: Int,
    val pointsPerDay: Int,
    val canBind: Boolean,
    val bindDeadline: String?,
    val inviterNickname: String?,
    val invitees: List<InviteInvitee>,
    val rewards: List<InviteReward>,
) {
    // Pending hours converted to points at the daily rate, computed in Long to avoid overflow.
    val pendingPoints: Int
        get() = if (pointsPerDay <= 0) 0 else ((pendingHours * pointsPerDay.toLong()) / 24L).toInt()
}
