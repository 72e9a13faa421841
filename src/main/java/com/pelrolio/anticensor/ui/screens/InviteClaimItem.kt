/*
 * Renders the pending-reward section of the invite screen as one lazy-list item: a label, the
 * pending hours formatted by formatRewardHours, and claim actions that call back into
 * InviteActions. The caller decides claimability through canClaimNow. The class keeps no state, so
 * every value shown comes from the InviteInfo passed in. Content is an extension on LazyItemScope,
 * so it can only be called from inside a lazy list item.
 */
package com.pelrolio.anticensor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrolio.anticensor.model.InviteInfo
import com.pelrolio.anticensor.model.formatRewardHours
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.GroupLabel
import com.pelrolio.anticensor.ui.components.PrimaryButton
import com.pelrolio.anticensor.ui.components.TextAction
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white30

/** 「待领取」：待领取天数，以及可选的待领取积分。 */
class InviteClaimItem(
    private val invite: InviteInfo,
    private val actions: InviteActions,
    private val canClaimNow: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The Column stacks the label, amount and actions with 12dp gaps, so the 4dp Spacer below
        // makes the gap before the buttons 12 + 4 + 12 = 28dp.
        Column(
            Modifier.padding(vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            GroupLabel("待领取")
            Text(
                formatRewardHours(invite.pendingHours),
                color = if (invite.pendingHours > 0) {
                    white
                } else {
                    white30
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(4.dp))
            // Both claim actions use the same canClaimNow flag, so they enable and disable
            // together.
            PrimaryButton(
                text = "领为天数",
                onClick = actions.onClaimDays,
                modifier = Modifier.fillMaxWidth(),
                enabled = canClaimNow,
            )
            // The points option appears only when pointsPerDay is positive, and its label shows
            // invite.pendingPoints as given rather than computing it from pointsPerDay.
            if (invite.pointsPerDay > 0) {
                TextAction(
                    text = "领为 ${invite.pendingPoints} 积分",
                    onClick = actions.onClaimPoints,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canClaimNow,
                )
            }
        }
        // The divider is emitted after the Column, so it sits outside the 22dp vertical padding
        // and separates this section from the next item.
        FadeDivider()
    }
}
