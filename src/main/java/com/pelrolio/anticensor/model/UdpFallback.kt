/*
 * Plain immutable connection settings; data class toString and equality include both password
 * fields.
 */
package com.pelrolio.anticensor.model

data class UdpFallback(
    val server: String,
    val port: Int,
    val password: String,
    val obfsPassword: String,
    val certPin: String
)
