/*
 * Exception for a failed backend call, carrying the HTTP status, server error code and message,
 * the URL and the raw body; statusCode is null for envelope failures.
 */
package com.pelrolio.anticensor.data

class ApiRequestException(
    val statusCode: Int?,
    val errorCode: String?,
    val serverMessage: String?,
    val url: String,
    val rawBody: String,
) : RuntimeException(buildApiRequestMessage(statusCode, serverMessage, url))

/**
 * Builds text such as "API request failed: HTTP 404 - Not found (url)", skipping the missing
 * parts.
 */
private fun buildApiRequestMessage(statusCode: Int?, serverMessage: String?, url: String): String {
    return buildString {
        append("API request failed")
        if (statusCode != null) append(": HTTP ").append(statusCode)
        if (!serverMessage.isNullOrBlank()) append(" - ").append(serverMessage)
        append(" (").append(url).append(")")
    }
}
