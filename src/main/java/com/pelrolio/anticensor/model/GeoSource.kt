/*
 * Names three sources for geographic data: the backend, a cache, or the timezone.
 */
package com.pelrolio.anticensor.model

enum class GeoSource {
    BACKEND,
    CACHE,
    TIMEZONE
}
