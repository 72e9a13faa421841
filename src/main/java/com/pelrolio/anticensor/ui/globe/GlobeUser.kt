package com.pelrolio.anticensor.ui.globe

/** 用户所在位置。 */
data class GlobeUser(
    val latitude: Double,
    val longitude: Double,
    val label: String,
)
