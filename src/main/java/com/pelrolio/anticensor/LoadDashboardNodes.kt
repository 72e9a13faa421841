/*
 * Delegates dashboard node loading to the repository, passing the caller's token.
 */
package com.pelrolio.anticensor

internal suspend fun MainViewModel.loadDashboardNodes(token: String) = repository.getNodes(token)
