package com.pelrolio.anticensor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.FlatRow
import com.pelrolio.anticensor.ui.theme.statusError
import com.pelrolio.anticensor.ui.tutorial.MultiHopTutorial
import com.pelrolio.anticensor.ui.tutorial.MultiHopTutorialStage

/**
 * Three action rows separated by dividers; only the update row shows state text on the trailing
 * side.
 */
@Composable
internal fun LazyItemScope.SettingsActions(
    state: AntiCensorUiState,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
    updateStateText: String
) {
    FlatRow(
        title = "检查更新",
        onClick = {
            // Ignore clicks while a check is already running
            if (!state.isCheckingUpdate) {
                onCheckUpdate()
            }
        },
        leading = `ComposableSingletons$AntiCensorAppKt`.INSTANCE.`getLambda_10$app_release`(),
        trailing = { SettingsUpdateIcon(updateStateText) }
    )
    FadeDivider()
    // Reopening the tutorial works by setting the shared stage to PROMPT rather than through a
    // callback.
    FlatRow(
        title = "重新查看多跳教程",
        onClick = { MultiHopTutorial.stage = MultiHopTutorialStage.PROMPT },
        leading = `ComposableSingletons$AntiCensorAppKt`.INSTANCE.`getLambda_11$app_release`(),
        trailing = `ComposableSingletons$AntiCensorAppKt`.INSTANCE.`getLambda_12$app_release`()
    )
    FadeDivider()
    // Logout runs onLogout directly, with no busy-state guard like the update row has.
    FlatRow(
        title = "退出登录",
        accentColor = statusError,
        onClick = onLogout,
        leading = `ComposableSingletons$AntiCensorAppKt`.INSTANCE.`getLambda_13$app_release`()
    )
}
