/*
 * Holds diagnostic state, where the nullable fields default to null and usedQuickLogin defaults to
 * true.
 */
package com.pelrolio.anticensor.model

data class DiagnosticsSnapshot(
    val lastError: String? = null,
    val lastAction: String = "尚未执行连接动作",
    val lastConfigCacheAt: String? = null,
    val usedQuickLogin: Boolean = true,
    val lastCallbackUri: String? = null
)
