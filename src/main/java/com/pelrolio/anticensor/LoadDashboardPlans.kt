/*
 * Fetches dashboard plans directly from the repository, with no token needed.
 */
package com.pelrolio.anticensor

internal suspend fun MainViewModel.loadDashboardPlans() = repository.getPlans()
