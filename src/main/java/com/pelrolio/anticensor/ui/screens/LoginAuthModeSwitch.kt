/*
 * Renders, inside a column, a labelled divider and then a full-width choice bar that switches
 * between login and registration.
 */
package com.pelrolio.anticensor.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.ui.components.ChoiceBar

@Composable
internal fun ColumnScope.LoginAuthModeSwitch(
    state: AntiCensorUiState,
    onAuthModeChange: (AuthMode) -> Unit
) {
    OrDivider("或使用账号")
    Spacer(Modifier.height(8.dp))
    // The selection is read from state.authMode and changes are only reported, so the highlight
    // moves only once the caller updates that state.
    ChoiceBar(
        options = listOf("登录" to AuthMode.LOGIN, "注册" to AuthMode.REGISTER),
        selected = state.authMode,
        onSelected = onAuthModeChange,
        fillWidth = true
    )
}
