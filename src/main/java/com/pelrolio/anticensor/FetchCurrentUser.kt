/*
 * Suspends until the view model's repository returns the UserProfile for the given token.
 */
package com.pelrolio.anticensor

import com.pelrolio.anticensor.model.UserProfile

suspend fun MainViewModel.fetchCurrentUser(token: String): UserProfile = repository.getCurrentUser(token)
