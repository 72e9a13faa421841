/*
 * Publishes a per-second verification countdown into the view model's UI state. For example,
 * seconds = 3 shows 3, 2, 1, 0 over about four seconds.
 */
package com.pelrolio.anticensor

import kotlinx.coroutines.delay

internal class VerificationCountdown(
    private val seconds: Int,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        var remaining = seconds
        while (remaining >= 0) {
            viewModel.uiState = viewModel.uiState.copy(verificationCountdown = remaining)
            delay(1_000L)
            remaining -= 1
        }
    }
}
