/*
 * Selects between normal and multi-hop proxy routing.
 */
package com.pelrolio.anticensor.model

enum class ProxyMode {
    NORMAL,
    MULTI_HOP,
}
