/*
 * Lists the three roles a globe stop can take: single, entry or exit.
 */
package com.pelrolio.anticensor.ui.globe

enum class GlobeStopRole { SINGLE, ENTRY, EXIT }
