/*
 * Pairs a session token with the user profile it belongs to.
 */
package com.pelrolio.anticensor.data

import com.pelrolio.anticensor.model.UserProfile

data class SessionPayload(
    val token: String,
    val user: UserProfile,
)
