package com.pelrolio.anticensor.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.InviteInfo
import com.pelrolio.anticensor.model.InviteInvitee

// PLACEHOLDERS, to be deleted: empty stand-ins for the invite helpers InviteScreen.kt calls, until
// they are written. Each takes what InviteScreen passes.

@Composable internal fun InviteLoadingPlaceholder() = Unit
@Composable internal fun InviteDisabledMessage() = Unit
@Composable internal fun InviteHeader(context: Context, invite: InviteInfo, actions: InviteActions) = Unit
@Composable internal fun InviteActionsCard(invite: InviteInfo, actions: InviteActions, claimEnabled: Boolean) = Unit
@Composable internal fun InviteBindCard(inviterNickname: String?, state: AntiCensorUiState, actions: InviteActions) = Unit
@Composable internal fun InviteRewardsTitle(invite: InviteInfo) = Unit
@Composable internal fun InviteesTitle(invite: InviteInfo) = Unit
@Composable internal fun InviteeRow(invitee: InviteInvitee) = Unit
