package com.pelrolio.anticensor.ui

// Timestamp at which the current connection was established, or null.
internal object ConnectionClock {
    /**
     * A plain var with no synchronization, shared across the process.
     */
    var connectedAt: Long? = null
}
