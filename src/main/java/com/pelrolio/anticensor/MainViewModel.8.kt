package com.pelrolio.anticensor

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AppUpdateInfo
import com.pelrolio.anticensor.model.normalizeInviteCode
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = AntiCensorRepository()
    internal val sessionStore = SessionStore(application)
    internal val deviceKeyStore = DeviceKeyStore(application)

    private var inviteJob: Job? = null

    init {
        restoreSession()
    }

    fun bindInviteCode() {
        val token = uiState.antiCensorToken ?: run { setMessage(error = "请先登录。"); return }
        val code = normalizeInviteCode(uiState.inviteBindInput)
        // Codes shorter than 4 characters after normalization are rejected here, before any
        // network call.
        if (code.length < 4) {
            uiState = uiState.copy(inviteBindError = "邀请码无效")
            return
        }
        runBusyTask(message = "正在绑定…") {
            val invite = try {
                repository.bindInvite(token, code, deviceKeyStore.hardwareHash())
            } catch (throwable: Exception) {
                // Only API request failures end up as an inline input error; any other exception,
                // including cancellation, is rethrown so runBusyTask handles it.
                val requestFailure = findApiRequestException(throwable)
                if (requestFailure == null) {
                    throw throwable
                }
                // Only show the error if the user has not edited the input in the meantime
                if (uiState.inviteBindInput == code) {
                    uiState = uiState.copy(
                        inviteBindError = userFacingError(throwable)
                    )
                }
                setMessage()
                return@runBusyTask
            }
            uiState = uiState.copy(
                invite = invite,
                inviteError = null,
                inviteBindInput = "",
                inviteBindError = null
            )
            setMessage(notice = "已绑定邀请人。")
        }
    }

    fun onInviteCodeCopied() {
        setMessage(notice = "邀请码已复制。")
    }

    fun refreshInvite() {
        val token = uiState.antiCensorToken ?: return
        refreshInviteSilently(token)
    }

    private fun refreshInviteSilently(token: String) {
        // Cancelling the previous load keeps an older response from overwriting a newer one.
        inviteJob?.cancel()
        inviteJob = viewModelScope.launch {
            val result = loadDashboardSection("invite") {
                repository.refreshInvite(token, deviceKeyStore.hardwareHash())
            }
            // Ignore the result if the session changed while loading
            if (uiState.antiCensorToken != token) {
                return@launch
            }
            result.onSuccess { invite ->
                sessionStore.rememberLocalInviteCode(invite.code)
                uiState = uiState.copy(
                    invite = invite,
                    inviteError = null
                )
            }.onFailure { throwable ->
                Log.w(TAG, "Load invite failed", throwable)
                uiState = uiState.copy(
                    inviteError = userFacingError(throwable)
                )
            }
        }
    }

    fun dismissTransportNotice() {
        uiState = uiState.copy(transportNotice = null)
    }

    fun dismissUpdate() {
        val currentUpdate = uiState.updateInfo
        // A forced update, or a minimum supported code above 14, keeps the update prompt showing;
        // dismissal is ignored.
        if (currentUpdate?.forceUpdate == true || isCurrentVersionUnsupported(uiState.updateInfo)) {
            return
        }
        uiState = uiState.copy(updateInfo = null)
    }

    fun openUpdateDownloadPage() {
        val update = uiState.updateInfo
        val downloadUrl = update?.downloadUrl.orEmpty()
        if (downloadUrl.isBlank()) {
            setMessage(error = "下载链接为空。")
            return
        }
        openExternalUrl(
            downloadUrl,
            "无法打开更新下载链接。"
        )
    }

    fun downloadAndInstallUpdate() {
        val update = uiState.updateInfo ?: run {
            setMessage(error = "没有可用更新。")
            return
        }
        val downloadUrl = update.downloadUrl
        if (downloadUrl.isBlank()) {
            setMessage(error = "下载链接为空。")
            return
        }
        val appContext = getApplication<Application>().applicationContext
        // Without the unknown-sources permission the installer cannot be launched, so the user is
        // sent to this app's settings page and must start the download again.
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            val unknownSourcesSettingsPrompt = "请先允许安装未知来源应用，再返回重试。"
            setMessage(notice = unknownSourcesSettingsPrompt)
            openExternalUrl(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${appContext.packageName}"),
                unknownSourcesSettingsPrompt
            )
            return
        }
        viewModelScope.launch {
            uiState = uiState.copy(isBusy = true, busyMessage = "正在下载更新…", notice = null, error = null)
            try {
                val apkFile = downloadUpdateApk(appContext, update)
                // Busy state and updateInfo are cleared before the installer launches, so an
                // install failure reaches the generic catch with isBusy already false.
                uiState = uiState.copy(isBusy = false, updateInfo = null, busyMessage = null)
                installUpdateApk(apkFile)
                setMessage(notice = "已拉起安装程序。")
            } catch (_: CancellationException) {
                uiState = uiState.copy(isBusy = false, busyMessage = null)
            } catch (throwable: Throwable) {
                Log.e(TAG, "Update download failed", throwable)
                uiState = uiState.copy(isBusy = false, busyMessage = null)
                setMessage(error = userFacingError(throwable))
            }
        }
    }

    internal fun cleanupUpdateDownloadDir(appContext: Context) {
        val updatesDir = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates")
        // A missing directory has nothing to delete, so it is only created.
        if (!updatesDir.exists()) {
            updatesDir.mkdirs()
            return
        }
        // Everything under updates is removed; a failed deletion is logged and the loop carries
        // on. A null listing deletes nothing.
        updatesDir.listFiles()?.forEach { file ->
            runCatching {
                if (file.isDirectory) {
                    file.deleteRecursively()
                } else {
                    file.delete()
                }
            }.onFailure { throwable ->
                Log.w(TAG, "Failed to delete old update file: ${file.absolutePath}", throwable)
            }
        }
    }

    private fun restoreSession() {
        val restoredToken = sessionStore.loadToken()
        val restoredUser = sessionStore.loadUser()
        val cachedConfig = sessionStore.loadConfig()
        val cachedRuntimeProfile = sessionStore.loadRuntimeProfile()
        // A session is restored only when the token is non-blank and a user is cached. Cached
        // config and runtime profile are applied either way.
        if (!restoredToken.isNullOrBlank() && restoredUser != null) {
            uiState = uiState.copy(
                isLoading = false,
                antiCensorToken = restoredToken,
                user = restoredUser,
                config = cachedConfig,
                runtimeProfile = cachedRuntimeProfile
            )
            // Fire-and-forget: failures are only logged and do not block the dashboard refresh.
            reportHardwareSighting(restoredToken)
            refreshDashboard()
        } else {
            uiState = uiState.copy(
                isLoading = false,
                config = cachedConfig,
                runtimeProfile = cachedRuntimeProfile
            )
        }
    }

    private fun reportHardwareSighting(token: String) {
        viewModelScope.launch {
            runCatching {
                repository.reportHardwareSighting(token, deviceKeyStore.hardwareHash())
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                Log.w(TAG, "Report hardware sighting failed", throwable)
            }
        }
    }

    internal fun isNewerUpdate(update: AppUpdateInfo): Boolean {
        // Any minimum supported code above 14 counts as newer, whatever versionCode says. A
        // versionCode of 0 or below falls back to comparing the version name with "1.1.4".
        if (update.minSupportedVersionCode > 14) {
            return true
        }
        return if (update.versionCode > 0) {
            update.versionCode > 14
        } else {
            compareVersion(update.version, "1.1.4") > 0
        }
    }

    private fun isCurrentVersionUnsupported(update: AppUpdateInfo?): Boolean {
        // Uses the same threshold of 14 as isNewerUpdate; both must change together.
        return update != null && update.minSupportedVersionCode > 14
    }

    companion object {
        private const val TAG = "MainViewModel"
    }
}
