package com.pelrolio.anticensor.data

/**
 * File-private, so other files can declare their own TAG without clashing.
 */
private const val TAG = "AntiCensorRepository"
private const val UPDATE_APP_ID = "YOUR_UPDATE_APP_ID"
