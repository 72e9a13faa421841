/*
 * Pairs an error message with the AuthField it belongs to.
 */
package com.pelrolio.anticensor.model

data class AuthFormError(
    val text: String,
    val field: AuthField,
)
