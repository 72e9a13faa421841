/*
 * Normalizes invite codes and formats reward hours as day/hour text.
 */
package com.pelrolio.anticensor.model

/**
 * Drops non-ASCII and non-alphanumeric characters, uppercases, then keeps at most 16: "ab-1c"
 * becomes "AB1C".
 */
fun normalizeInviteCode(raw: String): String =
    raw.filter { it.isLetterOrDigit() && it.code < 128 }.uppercase().take(16)

/**
 * 有效时长短文案："25天3小时" / "25天" / "3小时"。
 */
fun formatRewardHours(hours: Int): String {
    // Negatives clamp to zero: -5 gives "0小时"; 51 gives "2天3小时".
    val h = hours.coerceAtLeast(0)
    val days = h / 24
    val rest = h % 24
    return when {
        days > 0 && rest > 0 -> "${days}天${rest}小时"
        days > 0 -> "${days}天"
        else -> "${rest}小时"
    }
}
