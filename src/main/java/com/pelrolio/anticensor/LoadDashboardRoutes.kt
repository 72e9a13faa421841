/*
 * Delegates dashboard route loading to the repository, passing the caller's token.
 */
package com.pelrolio.anticensor

internal suspend fun MainViewModel.loadDashboardRoutes(token: String) = repository.getRoutes(token)
