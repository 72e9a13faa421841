/*
 * Runs an update check through the repository and keeps uiState's checking flag, status text and
 * updateInfo in step with the result. In silent mode the existing status text is kept and failures
 * are only logged.
 */
package com.pelrolio.anticensor

import android.util.Log

internal suspend fun MainViewModel.runUpdateCheck(silent: Boolean) {
    Log.i("MainViewModel", "Checking app update silent=$silent current=1.1.4+14 url=https://updates.example/node.txt")
    uiState = uiState.copy(
        isCheckingUpdate = true,
        errorMessage = null,
        statusMessage = if (silent) uiState.statusMessage else "正在检查更新..."
    )
    runCatching {
        val update = repository.fetchAppUpdateInfo()
        // An update counts only if it exists, has a non-blank download URL and passes
        // isNewerUpdate. Otherwise availableUpdate is null, so updateInfo is cleared whenever
        // nothing newer is found.
        val hasUpdate = update != null && update.downloadUrl.isNotBlank() && isNewerUpdate(update)
        val availableUpdate = update?.takeIf { hasUpdate }
        Log.i(
            "MainViewModel",
            "Update check finished hasUpdate=$hasUpdate forceUpdate=${availableUpdate?.forceUpdate} remoteVersion=${update?.version} remoteCode=${update?.versionCode}"
        )
        uiState = uiState.copy(
            updateInfo = availableUpdate,
            statusMessage = when {
                hasUpdate -> "发现新版本 ${update?.version.orEmpty()}。"
                // A silent check that finds nothing leaves the previous status text untouched.
                silent -> uiState.statusMessage
                else -> "当前已是最新版本。"
            }
        )
    }.onFailure { throwable ->
        Log.e("MainViewModel", "Update check failed", throwable)
        if (!silent) {
            setMessage(error = "检查更新失败：${updateFailureMessage(throwable)}")
        }
    }
    // This line is reached on both the success and failure paths, because runCatching absorbs the
    // exception.
    uiState = uiState.copy(isCheckingUpdate = false)
}
