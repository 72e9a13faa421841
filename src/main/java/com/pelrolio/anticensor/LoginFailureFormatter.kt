/*
 * Lets the view model's loginFailureMessage be passed anywhere a (Throwable) -> String function is
 * expected.
 */
package com.pelrolio.anticensor

class LoginFailureFormatter(private val viewModel: MainViewModel) : (Throwable) -> String {
    override fun invoke(error: Throwable): String = viewModel.loginFailureMessage(error)
}
