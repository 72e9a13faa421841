/*
 * Pairs an invitee's nickname with a boundAt value stored as a string.
 */
package com.pelrolio.anticensor.model

data class InviteInvitee(
    val nickname: String,
    val boundAt: String,
)
