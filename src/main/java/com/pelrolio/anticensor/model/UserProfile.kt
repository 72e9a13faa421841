/*
 * Immutable user profile with a points count, where only avatarUrl is optional, defaulting to
 * null.
 */
package com.pelrolio.anticensor.model

data class UserProfile(
    val id: String,
    val username: String,
    val nickname: String,
    val email: String,
    val points: Int,
    val avatarUrl: String? = null
)
