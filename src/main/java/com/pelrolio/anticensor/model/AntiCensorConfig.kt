/*
 * Immutable value holding one connection's session fields, server endpoint and handshake
 * parameters, plus an optional UdpFallback.
 */
package com.pelrolio.anticensor.model

/**
 * Session fields default to empty strings and renewAfterSeconds to 3600; server fields have no
 * defaults and must be given.
 */
data class AntiCensorConfig(
    val sessionId: String = "",
    val expiresAt: String = "",
    val renewAfterSeconds: Int = 3600,
    val connectionToken: String = "",
    val nodeAuthorizeUrl: String = "",
    val nodeRevokeUrl: String = "",
    val server: String,
    val port: Int,
    val uuid: String,
    val flow: String,
    val security: String,
    val sni: String,
    val publicKey: String,
    val shortId: String,
    val fingerprint: String,
    val remark: String,
    val configVersion: Int,
    val routeLabel: String? = null,
    val fallback: UdpFallback? = null
)
