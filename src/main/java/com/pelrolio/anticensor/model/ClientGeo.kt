/*
 * Holds the client's resolved coordinates, place names, network details and the GeoSource they
 * came from.
 */
package com.pelrolio.anticensor.model

data class ClientGeo(
    val latitude: Double,
    val longitude: Double,
    val city: String?,
    val region: String?,
    val country: String?,
    val countryCode: String?,
    val isp: String?,
    val ip: String?,
    val source: GeoSource,
    val fetchedAt: String? = null,
) {
    /**
     * Uses the first of city, region and country that is non-null and non-blank; city "" and
     * region "Ontario" gives "Ontario", and when all are blank it falls back to "当前位置".
     */
    val displayName: String
        get() = city?.takeIf { it.isNotBlank() }
            ?: region?.takeIf { it.isNotBlank() }
            ?: country?.takeIf { it.isNotBlank() }
            ?: "当前位置"
}
