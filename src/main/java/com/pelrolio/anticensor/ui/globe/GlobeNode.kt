/*
 * Value describing one point placed on the globe, with an offline flag.
 */
package com.pelrolio.anticensor.ui.globe

data class GlobeNode(
    val id: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val offline: Boolean,
)
