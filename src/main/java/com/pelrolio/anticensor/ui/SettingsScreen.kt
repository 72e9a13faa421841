package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState

/**
 * Settings: the info rows, then the update, tutorial and logout rows. The update row's text says
 * where the update stands: checking, downloading or a newer version found; otherwise it claims
 * nothing, since the state does not tell whether a check found nothing.
 */
@Composable
internal fun SettingsScreen(
    state: AntiCensorUiState,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
) {
    val updateStateText = when {
        state.isCheckingUpdate -> "检查中…"
        state.isDownloadingUpdate -> "下载中 ${state.updateDownloadProgress ?: 0}%"
        state.updateInfo != null -> "发现新版本 ${state.updateInfo.version}"
        else -> ""
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 48.dp),
    ) {
        item { SettingsInfoRows(state) }
        item { SettingsActions(state, onCheckUpdate, onLogout, updateStateText) }
    }
}
