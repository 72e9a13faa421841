package com.pelrolio.anticensor

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.pelrolio.anticensor.data.ApiRequestException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import javax.net.ssl.SSLException

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    internal fun activeNetworkTransports(): List<String> {
        val connectivityManager = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager.activeNetwork
        // With no active network the capabilities are null, so the result is just "none".
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return listOf("none")
        val transports = mutableListOf<String>()
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports += "wifi"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports += "cellular"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports += "ethernet"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports += "vpn"
        // Several transports can be reported together, e.g. VPN over Wi‑Fi gives ["wifi", "vpn"].
        if (transports.isEmpty()) transports += "other"
        return transports
    }

    internal fun shortHash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Keeps the first 6 digest bytes, giving 12 lowercase hex characters.
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    internal fun secondsUntil(isoInstant: String): Long {
        return runCatching {
            Duration.between(Instant.now(), Instant.parse(isoInstant)).seconds
        }.getOrDefault(Long.MAX_VALUE)
    }

    internal fun userFacingError(throwable: Throwable): String {
        val causeChain = generateSequence(throwable) { it.cause }.toList()
        // An ApiRequestException anywhere in the cause chain takes priority over transport errors,
        // even when it is wrapped in an IOException.
        causeChain.filterIsInstance<ApiRequestException>().firstOrNull()?.let { return apiErrorFacingMessage(it) }
        if (causeChain.any { it is UnknownHostException }) return "无法解析服务器地址，请检查网络或稍后重试。"
        if (causeChain.any { it is SocketTimeoutException }) return "连接服务器超时，请稍后重试。"
        if (causeChain.any { it is ConnectException }) return "无法连接到服务器，请检查网络后重试。"
        if (causeChain.any { it is SSLException }) return "安全连接建立失败，请检查系统时间和网络环境。"
        // This must stay after the checks above, because UnknownHostException,
        // SocketTimeoutException, ConnectException and SSLException are all IOExceptions.
        if (causeChain.any { it is IOException }) return "网络请求失败，请确认网络可用后重试。"
        // Uses the first non-blank message in the chain, outermost first.
        return sanitizeErrorMessage(
            causeChain.asSequence().mapNotNull { it.message }.firstOrNull { it.isNotBlank() }
                ?: "发生未知错误，请稍后再试。"
        )
    }

    internal fun loginFailureMessage(throwable: Throwable): String {
        val apiError = generateSequence(throwable) { it.cause }
            .filterIsInstance<ApiRequestException>()
            .firstOrNull()
            ?: return userFacingError(throwable)
        val rawMessage = sanitizeErrorMessage(apiError.serverMessage.orEmpty())
        return when (apiError.statusCode) {
            401 -> "账号或密码错误"
            403 -> "这个账号当前不能登录，请联系管理员确认账号状态。"
            404 -> "登录接口暂时不可用，请稍后再试。"
            429 -> "登录尝试太频繁，请稍等一会儿再试。"
            400 -> "登录信息格式不正确，请检查账号和密码。"
            409 -> rawMessage
            in 500..Int.MAX_VALUE -> "服务器登录服务暂时异常，请稍后再试。"
            else -> rawMessage
        }
    }

    internal fun updateFailureMessage(throwable: Throwable): String {
        val apiError = generateSequence(throwable) { it.cause }
            .filterIsInstance<ApiRequestException>()
            .firstOrNull()
            ?: return userFacingError(throwable)
        return when (apiError.statusCode) {
            404 -> "没有找到更新配置文件 node.txt，请先上传后再试。"
            in 500..Int.MAX_VALUE -> "更新服务器暂时不可用，请稍后再试。"
            // A null status comes from an ApiRequestException with no HTTP code, so it gets the
            // generic mapping.
            null -> userFacingError(throwable)
            else -> "更新配置暂时无法读取，请检查 node.txt 是否可以公开访问。"
        }
    }

    private fun apiErrorFacingMessage(apiError: ApiRequestException): String {
        return when (apiError.statusCode) {
            401 -> "登录状态已失效，请重新登录。"
            403 -> "当前账号没有权限执行这个操作。"
            404 -> "请求的服务暂时不可用，请稍后再试。"
            409 -> sanitizeErrorMessage(apiError.serverMessage.orEmpty())
            429 -> "操作太频繁，请稍等一会儿再试。"
            in 500..Int.MAX_VALUE -> "服务器暂时不可用，请稍后再试。"
            else -> apiError.serverMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { sanitizeErrorMessage(it) }
                ?: "操作失败，请稍后重试。"
        }
    }

    private fun sanitizeErrorMessage(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "发生未知错误，请稍后再试。"
        // URLs are replaced first, so a host such as "api.…" inside a link does not trigger the
        // generic fallback below.
        val withoutUrls = trimmed
            .replace(Regex("https?://\\S+"), "服务器地址")
        // 401 and 403 are checked before the general 4xx pattern, which would also match them.
        if (withoutUrls.contains(Regex("HTTP\\s+401|HTTP\\s+403", RegexOption.IGNORE_CASE))) {
            return "登录状态已失效，请重新登录。"
        }
        if (withoutUrls.contains(Regex("HTTP\\s+5\\d\\d", RegexOption.IGNORE_CASE))) {
            return "服务器暂时不可用，请稍后再试。"
        }
        if (withoutUrls.contains(Regex("HTTP\\s+4\\d\\d", RegexOption.IGNORE_CASE))) {
            return "请求没有被服务器接受，请检查登录状态或稍后再试。"
        }
        if (withoutUrls.contains("/api/", ignoreCase = true) ||
            withoutUrls.contains("api.", ignoreCase = true) ||
            withoutUrls.contains("Exception", ignoreCase = true)
        ) {
            return "操作失败，请稍后重试。"
        }
        // Long text is cut to 90 characters, e.g. a 100-character message becomes its first 90
        // characters plus "...".
        return if (withoutUrls.length > 90) withoutUrls.take(90).trimEnd() + "..." else withoutUrls
    }

    private fun openExternalUrl(target: String, errorText: String) {
        openExternalUrl(Intent.ACTION_VIEW, Uri.parse(target), errorText)
    }

    private fun openExternalUrl(action: String, uri: Uri, errorText: String) {
        try {
            // Starting from the application context, not an Activity, requires
            // FLAG_ACTIVITY_NEW_TASK.
            getApplication<Application>().applicationContext.startActivity(
                Intent(action, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) {
            setMessage(errorText = errorText)
        }
    }

    // Compares dotted version strings numerically; missing or non-numeric parts count as 0.
    private fun compareVersion(a: String, b: String): Int {
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        // "1.2" vs "1.10" compares 2 with 10 and returns negative, and "1" equals "1.0".
        for (index in 0 until maxOf(left.size, right.size)) {
            val lv = left.getOrElse(index) { 0 }
            val rv = right.getOrElse(index) { 0 }
            if (lv != rv) return lv.compareTo(rv)
        }
        return 0
    }

    private enum class InviteCodeCheck {
        OK,
        INVALID,
        SAME_DEVICE,
    }
}
