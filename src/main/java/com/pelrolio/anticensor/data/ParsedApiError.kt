package com.pelrolio.anticensor.data

/**
 * Either field may be null, independently of the other.
 */
private data class ParsedApiError(
    val code: String?,
    val message: String?
)
