/*
 * Fetches purchase settings from the repository, and no token is passed.
 */
package com.pelrolio.anticensor

internal suspend fun MainViewModel.loadDashboardPurchaseSettings() = repository.getPurchaseSettings()
