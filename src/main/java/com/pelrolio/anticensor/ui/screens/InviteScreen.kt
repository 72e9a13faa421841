/*
 * Shows the invite screen from the current UI state: an error with a retry action, a loading line,
 * a disabled notice, or a lazy list of the invite details. The content list stacks, in order, the
 * code header, the claim card, an optional inviter or bind card, the reward rows and the invitee
 * rows. Taps go to the callbacks in InviteActions, and the busy flag turns off retry, claim and
 * bind while work is under way. Helpers below turn reward status, purchase kind, rate and ISO
 * timestamps into text, and the copy and share helpers hand the invite code to the system.
 */
package com.pelrolio.anticensor.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.InviteInfo
import com.pelrolio.anticensor.model.InviteInvitee
import com.pelrolio.anticensor.model.InvitePurchaseKind
import com.pelrolio.anticensor.model.InviteReward
import com.pelrolio.anticensor.model.InviteRewardStatus
import com.pelrolio.anticensor.model.formatRewardHours
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.FlatRow
import com.pelrolio.anticensor.ui.components.GroupLabel
import com.pelrolio.anticensor.ui.components.LineField
import com.pelrolio.anticensor.ui.components.StatusDot
import com.pelrolio.anticensor.ui.components.TextAction
import com.pelrolio.anticensor.ui.theme.statusError
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white30
import com.pelrolio.anticensor.ui.theme.white60
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Day-only pattern used by formatDay after each instant is moved to the device's time zone.
 */
private val DayFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

@Composable
fun InviteScreen(
    state: AntiCensorUiState,
    actions: InviteActions,
) {
    val invite = state.invite
    // Branch order matters: an error is shown only while no invite is loaded, so a failed refresh
    // keeps the loaded content on screen instead of replacing it.
    when {
        invite == null && state.inviteError != null -> {
            CenterState {
                Text(
                    text = state.inviteError,
                    color = white60,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Retry is turned off while the state is busy, so a reload already under way is
                // not started twice.
                TextAction(text = "重试", onClick = actions.onRetry, enabled = !state.isBusy, icon = Icons.Outlined.Refresh)
            }
        }

        // No invite and no error means the first load is still running.
        invite == null -> CenterState { InviteLoadingPlaceholder() }
        !invite.enabled -> CenterState { InviteDisabledMessage() }
        else -> InviteContent(state = state, invite = invite, actions = actions)
    }
}

@Composable
private fun CenterState(content: @Composable () -> Unit) {
    // Fills the screen and centres a column spaced 12dp apart, with 32dp side margins.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

@Composable
private fun InviteContent(
    state: AntiCensorUiState,
    invite: InviteInfo,
    actions: InviteActions,
) {
    val context = LocalContext.current
    // Claiming needs at least one pending hour and no other work under way; for example, 0 pending
    // hours disables it even when idle.
    val claimEnabled = invite.pendingHours > 0 && !state.isBusy

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 48.dp),
    ) {
        item { InviteHeader(context = context, invite = invite, actions = actions) }
        item { InviteClaimCard(invite = invite, actions = actions, claimEnabled = claimEnabled) }
        // The bind card appears only when an inviter is already known or the server still allows
        // binding.
        if (invite.inviterNickname != null || invite.canBind) {
            item {
                InviteBindCard(
                    inviterNickname = invite.inviterNickname,
                    state = state,
                    actions = actions,
                )
            }
        }
        item { InviteRewardsTitle(invite = invite) }
        // Rewards are keyed by their id, so the list keeps row identity when the order changes.
        itemsIndexed(invite.rewards, key = { _, reward -> "reward_${reward.id}" }) { _, reward ->
            RewardRow(reward)
        }
        if (invite.invitees.isNotEmpty()) {
            item { InviteesTitle(invite = invite) }
            // Invitees are keyed by index plus bind time, since lazy list keys must be unique and
            // two invitees may share a bind time.
            itemsIndexed(invite.invitees, key = { index, item -> "invitee_${index}_${item.boundAt}" }) { _, invitee ->
                InviteeRow(invitee)
            }
        }
    }
}

@Composable
private fun InviteLoadingPlaceholder() {
    Text("正在加载邀请信息…", color = white60, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun InviteDisabledMessage() {
    Text("邀请功能暂未开放", color = white60, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun LazyItemScope.InviteHeader(context: Context, invite: InviteInfo, actions: InviteActions) {
    // Builds the code item from the context, invite and actions, then renders it with Content()
    // inside the lazy item scope.
    with(InviteCodeItem(context, invite, actions)) { Content() }
}

@Composable
private fun LazyItemScope.InviteClaimCard(invite: InviteInfo, actions: InviteActions, claimEnabled: Boolean) {
    with(InviteClaimItem(invite, actions, canClaimNow = claimEnabled)) { Content() }
}

/**
 * The inviter when there is one; otherwise a field to bind one by code, with the deadline when
 * the server gives it. A bind error shows in the field in place of its hint.
 */
@Composable
private fun InviteBindCard(inviterNickname: String?, state: AntiCensorUiState, actions: InviteActions) {
    Column(Modifier.padding(vertical = 22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GroupLabel("邀请人")
        if (inviterNickname != null) {
            // A known inviter takes the place of the input field, so binding again is not offered.
            Row { with(InviterText(inviterNickname)) { Content() } }
        } else {
            LineField(
                value = state.inviteBindInput,
                onValueChange = actions.onBindInputChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(state.inviteBindError ?: "输入邀请码") },
                isError = state.inviteBindError != null,
                trailing = { TextAction(text = "绑定", onClick = actions.onBind, enabled = !state.isBusy) },
            )
            // Reads the deadline from the state's invite rather than from a parameter, and prints
            // nothing when the deadline is null.
            state.invite?.bindDeadline?.let { deadline ->
                Text("绑定截止 ${formatDay(deadline)}", color = white30, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    FadeDivider()
}

@Composable
private fun InviteRewardsTitle(invite: InviteInfo) {
    // The count shows even when it is zero, with a placeholder line under it.
    GroupLabel("邀请奖励（${invite.rewards.size}）", Modifier.padding(top = 22.dp, bottom = 4.dp))
    if (invite.rewards.isEmpty()) {
        Text("暂无奖励", color = white60, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun InviteesTitle(invite: InviteInfo) {
    GroupLabel("已邀请（${invite.invitees.size}）", Modifier.padding(top = 22.dp, bottom = 4.dp))
}

@Composable
private fun InviteeRow(invitee: InviteInvitee) {
    // The detail is empty when boundAt does not parse.
    FlatRow(title = invitee.nickname, detail = formatDay(invitee.boundAt))
}

@Composable
private fun RewardRow(reward: InviteReward) {
    val (statusText, statusColor) = statusLabel(reward)
    // Both void statuses strike through the hours, and only pending rewards draw them in full
    // white.
    val voided = reward.status == InviteRewardStatus.VOID_SAME_DEVICE ||
        reward.status == InviteRewardStatus.VOID_ADMIN
    // Detail joins first-order or renewal, purchase kind, rate and day with dots. Blank parts,
    // such as an UNKNOWN kind or an unparseable date, are dropped, so no empty segment or doubled
    // separator appears.
    FlatRow(
        title = reward.inviteeNickname,
        detail = listOf(
            if (reward.isFirst) "首单" else "续费",
            reward.purchaseKind.label(),
            formatRate(reward.rateBp),
            formatDay(reward.createdAt),
        ).filter { it.isNotBlank() }.joinToString(" · "),
        trailing = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    text = formatRewardHours(reward.rewardHours),
                    color = if (reward.status == InviteRewardStatus.PENDING) white else white60,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = if (voided) TextDecoration.LineThrough else null,
                    style = MaterialTheme.typography.bodyMedium,
                )
                StatusDot(label = statusText, color = statusColor)
            }
        },
    )
}

/**
 * Maps each status to its label and colour: white for pending, dim for claimed or unknown, and the
 * error colour for both void kinds.
 */
private fun statusLabel(reward: InviteReward): Pair<String, Color> = when (reward.status) {
    InviteRewardStatus.PENDING -> "待领取" to white
    InviteRewardStatus.CLAIMED_DAYS -> "已领为天数" to white30
    InviteRewardStatus.CLAIMED_POINTS ->
        (reward.claimedPoints?.let { "已领 $it 积分" } ?: "已领为积分") to white30
    InviteRewardStatus.VOID_SAME_DEVICE -> "同设备" to statusError
    InviteRewardStatus.VOID_ADMIN -> "已作废" to statusError
    InviteRewardStatus.UNKNOWN -> "-" to white30
}

private fun InvitePurchaseKind.label(): String = when (this) {
    InvitePurchaseKind.CASH -> "现金"
    InvitePurchaseKind.POINTS_PAID -> "积分"
    InvitePurchaseKind.POINTS_FREE -> "含赠送积分"
    // The empty label is removed by RewardRow's blank filter.
    InvitePurchaseKind.UNKNOWN -> ""
}

/**
 * Turns basis points into a percent: 1000 gives "10%", and 1250 gives 12.5, formatted to one
 * decimal as "12.5%". Whole percents skip the decimal so they don't print as "10.0%".
 */
private fun formatRate(rateBp: Int): String {
    val percent = rateBp / 100.0
    val text = if (rateBp % 100 == 0) (rateBp / 100).toString() else String.format("%.1f", percent)
    return "$text%"
}

/**
 * Parses an ISO-8601 instant and shows its local calendar day. Any parse failure gives an empty
 * string instead of throwing, and callers drop or show that blank.
 */
private fun formatDay(iso: String): String = try {
    Instant.parse(iso).atZone(ZoneId.systemDefault()).format(DayFormatter)
} catch (_: Throwable) {
    ""
}

internal fun copyText(context: Context, text: String): Boolean {
    // Returns false when no clipboard service is available, so nothing is copied.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
    clipboard.setPrimaryClip(ClipData.newPlainText("邀请码", text))
    // Reports true only below Android 13 (API 33), where the system shows no copy confirmation of
    // its own, so the caller can give its own feedback there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
}

internal fun shareInvite(context: Context, invite: InviteInfo) {
    // The share text is the code, with the share URL on a second line only when one is present.
    val text = buildString {
        append("Sample App 邀请码 ").append(invite.code)
        invite.shareUrl?.let { append('\n').append(it) }
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // NEW_TASK lets the chooser start from a context that is not an Activity, and runCatching
    // drops any failure to launch, such as a missing handler, without telling the caller.
    runCatching { context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
