/*
 * Describes one node's address, region and health; the optional online flag and coordinates
 * default to null when absent.
 */
package com.pelrolio.anticensor.model

data class NodeSummary(
    val id: String,
    val name: String,
    val region: String,
    val entryDomain: String,
    val port: Int,
    val healthStatus: String,
    val latencyMs: Int?,
    val lastHeartbeatAt: String?,
    val online: Boolean? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
