/*
 * Enum with exactly two modes, so any exhaustive when over it needs both branches.
 */
package com.pelrolio.anticensor.model

enum class TrafficMode {
    GLOBAL,
    OVERSEAS_ONLY
}
