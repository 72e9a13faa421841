/*
 * Draws three tappable settings rows for a lazy list item, with fading dividers between them:
 * check for updates, replay the multi-hop tutorial, and log out. The update and logout actions go
 * to callbacks from the caller. The tutorial row instead writes the shared MultiHopTutorial.stage
 * field itself. The update row's trailing slot passes the caller's status text to
 * SettingsUpdateIcon.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.FlatRow
import com.pelrolio.anticensor.ui.theme.statusError
import com.pelrolio.anticensor.ui.theme.white30
import com.pelrolio.anticensor.ui.theme.white60
import com.pelrolio.anticensor.ui.tutorial.MultiHopTutorial
import com.pelrolio.anticensor.ui.tutorial.MultiHopTutorialStage

@Composable
internal fun LazyItemScope.SettingsActions(
    state: AntiCensorUiState,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
    updateStateText: String
) {
    // Only isCheckingUpdate is read from state here. The status label comes separately from
    // updateStateText, so the caller must keep the two in step.
    FlatRow(
        title = "检查更新",
        onClick = {
            // Ignore clicks while a check is already running
            if (!state.isCheckingUpdate) {
                onCheckUpdate()
            }
        },
        leading = { Icon(Icons.Outlined.SystemUpdate, null, Modifier.size(20.dp), tint = white60) },
        trailing = { SettingsUpdateIcon(updateStateText) }
    )
    FadeDivider()
    // Each tap assigns PROMPT to the shared stage, so repeated taps just set the same value again.
    // No callback is involved.
    FlatRow(
        title = "重新查看多跳教程",
        onClick = { MultiHopTutorial.stage = MultiHopTutorialStage.PROMPT },
        leading = { Icon(Icons.Outlined.School, null, Modifier.size(20.dp), tint = white60) },
        trailing = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp), tint = white30) }
    )
    FadeDivider()
    // Logout runs onLogout directly, without the guard that the update row has.
    FlatRow(
        title = "退出登录",
        accentColor = statusError,
        onClick = onLogout,
        leading = { Icon(Icons.AutoMirrored.Outlined.Logout, null, Modifier.size(20.dp), tint = statusError) }
    )
}
