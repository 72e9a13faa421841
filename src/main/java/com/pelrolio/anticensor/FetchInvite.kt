/*
 * Suspends until the view model's repository returns the InviteInfo for the given token.
 */
package com.pelrolio.anticensor

import com.pelrolio.anticensor.model.InviteInfo

suspend fun MainViewModel.fetchInvite(token: String): InviteInfo = repository.getInvite(token)
