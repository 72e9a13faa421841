/*
 * Pairs each of the two claim kinds with a lowercase string held in apiValue.
 */
package com.pelrolio.anticensor.model

enum class InviteClaimAs(val apiValue: String) { DAYS("days"), POINTS("points") }
