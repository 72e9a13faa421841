/*
 * Groups a route's hops as a list, with unavailableReason nullable alongside the available flag.
 */
package com.pelrolio.anticensor.model

data class RouteSummary(
    val id: String,
    val name: String,
    val description: String,
    val available: Boolean,
    val unavailableReason: String?,
    val hops: List<RouteHop>
)
