/*
 * Names the authentication form inputs that an AuthFormError can point at.
 */
package com.pelrolio.anticensor.model

enum class AuthField {
    ACCOUNT,
    PASSWORD,
    USERNAME,
    NICKNAME,
    EMAIL,
    CODE,
}
