package com.pelrolio.anticensor.model

/**
 * Defaults describe a check that has never run: not running, with no timestamp and no result.
 */
data class ConnectionCheckSnapshot(
    val isRunning: Boolean = false,
    val lastRunAt: String? = null,
    val success: Boolean? = null,
    val summary: String = "尚未运行真实连接检查",
    val report: String = ""
)
