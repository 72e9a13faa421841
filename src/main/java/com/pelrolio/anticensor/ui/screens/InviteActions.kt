/*
 * Groups six invite-related callbacks (claiming, binding, copying, retrying) into one value passed
 * around together.
 */
package com.pelrolio.anticensor.ui.screens

data class InviteActions(
    val onClaimDays: () -> Unit,
    val onClaimPoints: () -> Unit,
    val onBindInputChange: (String) -> Unit,
    val onBind: () -> Unit,
    val onCodeCopied: () -> Unit,
    val onRetry: () -> Unit
)
