/*
 * Maps raw purchase-kind strings to enum values, with UNKNOWN as the catch-all for anything else.
 */
package com.pelrolio.anticensor.model

enum class InvitePurchaseKind {
    CASH, POINTS_PAID, POINTS_FREE, UNKNOWN;

    companion object {
        /**
         * Matching is exact and case-sensitive.
         */
        fun from(raw: String): InvitePurchaseKind = when (raw) {
            "cash" -> CASH
            "points_paid" -> POINTS_PAID
            "points_free" -> POINTS_FREE
            else -> UNKNOWN
        }
    }
}
