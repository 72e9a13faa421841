/*
 * Holds two flags from an invite precheck, validity and same-device.
 */
package com.pelrolio.anticensor.model

data class InvitePrecheck(
    val valid: Boolean,
    val sameDevice: Boolean,
)
