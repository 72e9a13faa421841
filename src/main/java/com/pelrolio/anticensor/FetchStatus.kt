/*
 * Suspends until the view model's repository returns the AntiCensorStatus for the given token.
 */
package com.pelrolio.anticensor

import com.pelrolio.anticensor.model.AntiCensorStatus

suspend fun MainViewModel.fetchStatus(token: String): AntiCensorStatus = repository.getStatus(token)
