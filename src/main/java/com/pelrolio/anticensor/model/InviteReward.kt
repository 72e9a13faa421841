/*
 * Holds one invite reward record; claimedPoints and claimedAt are nullable, and both timestamps
 * stay raw strings.
 */
package com.pelrolio.anticensor.model

data class InviteReward(
    val id: String,
    val inviteeNickname: String,
    val purchaseKind: InvitePurchaseKind,
    val isFirst: Boolean,
    val rateBp: Int,
    val rewardHours: Int,
    val status: InviteRewardStatus,
    val claimedPoints: Int?,
    val createdAt: String,
    val claimedAt: String?,
)
