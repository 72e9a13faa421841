package com.pelrolio.anticensor

import android.app.Application
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.SessionPayload
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.DiagnosticsSnapshot
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.delay
import kotlin.text.Charsets

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AntiCensorRepository()
    private val sessionStore = SessionStore(application.applicationContext)

    // Polls the system download once per second until it completes or fails.
    internal suspend fun waitForUpdateDownload(
        downloadManager: DownloadManager,
        downloadId: Long,
    ) {
        while (true) {
            val finished = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                if (!cursor.moveToFirst()) {
                    throw IllegalStateException("下载任务不存在")
                }
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                if (total > 0L) {
                    val percent = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                    uiState = uiState.copy(updateProgress = percent, busyLabel = "更新下载中：$percent%")
                }
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        uiState = uiState.copy(
                            updateProgress = 100,
                            busyLabel = "下载完成，正在打开安装器。",
                            updateDownloading = false,
                        )
                        val apkUri = downloadManager.getUriForDownloadedFile(downloadId)
                            ?: throw IllegalStateException("无法获取下载完成的 APK")
                        openApkInstaller(apkUri)
                        true
                    }
                    DownloadManager.STATUS_FAILED -> {
                        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        throw IllegalStateException("系统下载失败，原因码：$reason")
                    }
                    else -> false
                }
            }
            if (finished) return
            delay(1_000)
        }
    }
    private fun openApkInstaller(uri: Uri) {
        val context = getApplication<Application>().applicationContext
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            setMessage(error = "没有找到可打开 APK 安装包的应用。")
        }
    }
    private fun exchangeSsoCode(code: String, codeVerifier: String) {
        runBusyTask("正在登录…") {
            val session = repository.exchangeSsoCode(code, codeVerifier)
            onSessionReady(
                session = session,
                usedQuickLogin = true,
                ssoCode = code,
                sessionMethod = "Acme 快速登录",
                successMessage = "登录成功。",
            )
        }
    }
    private fun randomUrlSafe(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
    private fun secureEquals(actual: String?, expected: String?): Boolean {
        if (actual == null || expected == null) return false
        return MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))
    }
    private suspend fun onSessionReady(
        session: SessionPayload,
        usedQuickLogin: Boolean,
        ssoCode: String? = null,
        sessionMethod: String,
        successMessage: String,
    ) {
        sessionStore.saveSession(session.token, session.user)
        reportHardwareSighting(session.token)
        uiState = uiState.copy(
            token = session.token,
            user = session.user,
            diagnostics = uiState.diagnostics.copy(
                sessionMethod = sessionMethod,
                quickLoginUsed = usedQuickLogin,
            ),
            errorMessage = null,
            password = "",
            debugSsoCode = ssoCode,
        )
        loadDashboard(session.token)
        setMessage(successMessage)
    }
}
