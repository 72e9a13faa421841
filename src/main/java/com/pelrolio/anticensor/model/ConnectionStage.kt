/*
 * Enumerates four connection stages, running from IDLE through CONNECTING and CONNECTED to ERROR.
 */
package com.pelrolio.anticensor.model

enum class ConnectionStage {
    IDLE,
    CONNECTING,
    CONNECTED,
    ERROR
}
