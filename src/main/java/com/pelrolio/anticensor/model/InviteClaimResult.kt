/*
 * Carries the claimed hours and claimed points together with an InviteInfo.
 */
package com.pelrolio.anticensor.model

data class InviteClaimResult(
    val claimedHours: Int,
    val claimedPoints: Int,
    val invite: InviteInfo,
)
