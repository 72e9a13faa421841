package com.pelrolio.anticensor.ui.globe

/**
 * 地球上的一个节点（站点）。
 */
data class GlobeStop(
    val id: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val role: GlobeStopRole,
    val latencyMs: Int?,
    val offline: Boolean,
)
