/*
 * Carries an error code and message, either of which may be null.
 */
package com.pelrolio.anticensor.data

internal data class ParsedApiError(
    val code: String?,
    val message: String?
)
