/*
 * Immutable value for one route hop, where latitude and longitude default to null.
 */
package com.pelrolio.anticensor.model

data class RouteHop(
    val id: String,
    val name: String,
    val region: String,
    val latitude: Double? = null,
    val longitude: Double? = null
)
