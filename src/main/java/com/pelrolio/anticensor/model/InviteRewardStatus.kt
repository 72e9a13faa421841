/*
 * Maps raw reward-status strings to enum values, returning UNKNOWN for anything unrecognised.
 */
package com.pelrolio.anticensor.model

enum class InviteRewardStatus {
    PENDING, CLAIMED_DAYS, CLAIMED_POINTS, VOID_SAME_DEVICE, VOID_ADMIN, UNKNOWN;

    companion object {
        /**
         * Matching is exact, so "Pending" or " pending" yields UNKNOWN rather than PENDING.
         */
        fun from(raw: String): InviteRewardStatus = when (raw) {
            "pending" -> PENDING
            "claimed_days" -> CLAIMED_DAYS
            "claimed_points" -> CLAIMED_POINTS
            "void_same_device" -> VOID_SAME_DEVICE
            "void_admin" -> VOID_ADMIN
            else -> UNKNOWN
        }
    }
}
