/*
 * Starts a DownloadManager download of the update APK into the app's external files folder under
 * updates. It then marks the download in uiState and suspends in waitForUpdateDownload. On any
 * failure it resets the download fields, shows an error, and rethrows the error to the caller
 * through getOrThrow.
 */
package com.pelrolio.anticensor

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.pelrolio.anticensor.model.AppUpdateInfo

internal suspend fun MainViewModel.downloadAndInstallUpdate(context: Context, update: AppUpdateInfo) {
    runCatching {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The file name falls back from the declared name, to the URL's last segment when that
        // ends in .apk, to a generated name. For example, with no fileName, a URL ending in
        // app.zip and a blank version, the result is example-shield-latest.apk.
        val fileName = update.fileName
            ?: Uri.parse(update.downloadUrl).lastPathSegment?.takeIf { name -> name.endsWith(".apk") }
            ?: "example-shield-${update.version.orEmpty().ifBlank { "latest" }}.apk"
        cleanupUpdateDownloadDir(context)
        val request = DownloadManager.Request(Uri.parse(update.downloadUrl))
            .setTitle("Example Shield ${update.version.orEmpty().ifBlank { "更新" }}")
            .setDescription("正在下载应用更新")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "updates/$fileName")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        val id = manager.enqueue(request)
        uiState = uiState.copy(
            isDownloadingUpdate = true,
            updateDownloadProgress = 0,
            errorMessage = null,
            statusMessage = "更新开始下载。"
        )
        // This call suspends while the download is followed, and any exception it throws lands in
        // onFailure below.
        waitForUpdateDownload(manager, id)
    }.onFailure { throwable ->
        Log.e("MainViewModel", "Update download failed", throwable)
        uiState = uiState.copy(isDownloadingUpdate = false, updateDownloadProgress = null)
        setMessage(error = "更新下载失败：${userFacingError(throwable)}")
    }.getOrThrow()
}
