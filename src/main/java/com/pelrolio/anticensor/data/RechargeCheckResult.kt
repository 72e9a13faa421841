/*
 * Carries a recharge check's outcome: paid flag, status text, optional message.
 */
package com.pelrolio.anticensor.data

data class RechargeCheckResult(
    val paid: Boolean,
    val status: String,
    val message: String?,
)
