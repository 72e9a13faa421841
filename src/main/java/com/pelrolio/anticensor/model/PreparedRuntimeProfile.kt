/*
 * Pairs a session ID with its generated sing-box config JSON and preparation time.
 */
package com.pelrolio.anticensor.model

data class PreparedRuntimeProfile(
    val sessionId: String,
    val singBoxConfigJson: String,
    val preparedAt: String,
)
