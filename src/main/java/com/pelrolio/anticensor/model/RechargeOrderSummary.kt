/*
 * Immutable record of one recharge order: payUrl, qrcode and urlscheme are nullable, and status
 * defaults to "pending" when omitted.
 */
package com.pelrolio.anticensor.model

data class RechargeOrderSummary(
    val orderId: String,
    val outTradeNo: String,
    val amount: Double,
    val points: Int,
    val orderType: String,
    val title: String,
    val channel: String,
    val payChannel: String,
    val payUrl: String?,
    val qrcode: String?,
    val urlscheme: String?,
    val status: String = "pending"
)
