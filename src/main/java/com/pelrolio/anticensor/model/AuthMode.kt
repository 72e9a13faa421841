/*
 * Tells the two authentication flows apart: logging in and registering.
 */
package com.pelrolio.anticensor.model

enum class AuthMode {
    LOGIN,
    REGISTER,
}
