/*
 * Builds a plain-text connection diagnostic report and a pass/fail verdict for the app's VPN
 * session. run switches to the IO dispatcher and snapshots the app's traffic counters. It then
 * appends sections in a fixed order: device and session facts, each Android network with its
 * transports, DNS servers and routes, DNS lookups, two real HTTPS requests through one shared
 * OkHttp client, traffic deltas and the VPN service's recent log lines. The lookup and request
 * helpers catch their failures and turn them into report lines, so a failed probe still leaves a
 * complete report. The verdict holds only when the stage is CONNECTED, a VPN network exists, both
 * requests succeed and the trace yields an IP.
 */
package com.pelrolio.anticensor.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.net.TrafficStats
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.service.AntiCensorVpnService
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds one ConnectivityManager and one HTTP client for the whole lifetime of the instance, so
 * repeated runs reuse the client's connection pool.
 */
class ConnectionDiagnostics(
    private val context: Context,
) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Each connect, read or write phase may take up to 12 seconds, but the whole call is cut off
     * at 18 seconds, so one request adds at most about 18 seconds to the check.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        .build()

    suspend fun run(state: AntiCensorUiState): ConnectionCheckSnapshot = withContext(Dispatchers.IO) {
        val checkedAt = Instant.now().toString()
        val lines = mutableListOf<String>()
        // The counters are read before any probe, so the deltas in the traffic section cover only
        // this check's own lookups and requests.
        val beforeRxBytes = TrafficStats.getUidRxBytes(context.applicationInfo.uid)
        val beforeTxBytes = TrafficStats.getUidTxBytes(context.applicationInfo.uid)
        lines += "Example AntiCensor 连接诊断"
        lines += "时间: $checkedAt"
        lines += "APP: 1.1.4 (14)"
        lines += "设备: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        lines += "连接阶段: ${state.connectionStage}"
        lines += "订阅有效: ${state.status?.isActive == true}"
        lines += ""

        val networks = connectivity.allNetworks
        // The VPN-only subset feeds both the count printed below and the final verdict.
        val vpnNetworks = networks.filter { network ->
            connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        lines += "[Android 网络]"
        lines += "activeNetwork: ${connectivity.activeNetwork ?: "无"}"
        lines += "VPN 网络数量: ${vpnNetworks.size}"
        connectivity.allNetworks.forEach { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            val linkProperties = connectivity.getLinkProperties(network)
            // A network with both VPN and WIFI transports prints "VPN|WIFI", and a network with
            // none of the four prints "OTHER".
            val transports = listOfNotNull(
                "VPN".takeIf { capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true },
                "WIFI".takeIf { capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true },
                "CELLULAR".takeIf { capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true },
                "ETHERNET".takeIf { capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true },
            ).joinToString("|").ifBlank { "OTHER" }
            val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            lines += "- $network: $transports, interface=${linkProperties?.interfaceName ?: "无"}, internet=$hasInternet, validated=$validated"
            // A network without link properties, or with no DNS servers, prints the placeholder
            // instead of an empty string.
            lines += "  DNS=${linkProperties?.dnsServers?.joinToString { it.hostAddress.orEmpty() }.orEmpty().ifBlank { "无" }}"
            // Only the first 8 routes are printed, which keeps the report short on networks with
            // large routing tables.
            lines += "  routes=${linkProperties?.routes?.take(8)?.joinToString().orEmpty().ifBlank { "无" }}"
        }
        lines += ""

        val config = state.config
        lines += "[当前会话]"
        lines += "节点: ${config?.remark ?: "无"}"
        lines += "入口: ${config?.let { "${it.server}:${it.port}" } ?: "无"}"
        lines += "SNI: ${config?.sni ?: "无"}"
        // Session and user IDs go through maskId, so the full identifiers never appear in the
        // report.
        lines += "会话: ${config?.sessionId.maskId()}"
        lines += "UUID: ${config?.uuid.maskId()}"
        lines += "到期: ${config?.expiresAt ?: "无"}"
        lines += ""

        lines += "[DNS 解析]"
        lines += lookup("api.service.example")
        // The session's entry server is resolved only when a config exists and its server is
        // non-blank.
        config?.server?.takeIf { it.isNotBlank() }?.let { lines += lookup(it) }
        lines += lookup("www.cloudflare.com")
        lines += ""

        lines += "[真实 HTTPS 检查]"
        val api = request("后端 API", "https://api.service.example/api/v1/anti-censor/plans")
        lines += api.detail
        val trace = request("Cloudflare Trace", "https://www.cloudflare.com/cdn-cgi/trace")
        lines += trace.detail
        // A failed trace request has an empty body, so the map comes back empty and the egress
        // lines are skipped.
        val traceValues = parseTrace(trace.body)
        if (traceValues.isNotEmpty()) {
            lines += "出口 IP: ${traceValues["ip"] ?: "未知"}"
            lines += "出口地区: ${traceValues["loc"] ?: "未知"}, 节点机房: ${traceValues["colo"] ?: "未知"}"
            lines += "TLS: ${traceValues["tls"] ?: "未知"}, WARP: ${traceValues["warp"] ?: "未知"}"
        }
        lines += ""

        val afterRxBytes = TrafficStats.getUidRxBytes(context.applicationInfo.uid)
        val afterTxBytes = TrafficStats.getUidTxBytes(context.applicationInfo.uid)
        lines += "[流量]"
        lines += "检查期间 APP 接收: ${byteDelta(beforeRxBytes, afterRxBytes)} bytes"
        lines += "检查期间 APP 发送: ${byteDelta(beforeTxBytes, afterTxBytes)} bytes"
        lines += ""
        lines += "[sing-box 最近运行日志]"
        val runtimeLogs = AntiCensorVpnService.diagnosticLogSnapshot()
        lines += if (runtimeLogs.isEmpty()) listOf("暂无日志") else runtimeLogs

        // All five conditions must hold. A CONNECTED stage with no VPN network on the device, for
        // example, still counts as a failure.
        val connected = state.connectionStage == ConnectionStage.CONNECTED &&
            vpnNetworks.isNotEmpty() &&
            api.success &&
            trace.success &&
            !traceValues["ip"].isNullOrBlank()
        // The conditions are checked in the same order as the verdict, so the summary names the
        // first one that failed.
        val summary = when {
            state.connectionStage != ConnectionStage.CONNECTED -> "APP 尚未处于已连接状态"
            vpnNetworks.isEmpty() -> "未检测到 Android VPN 网络"
            !api.success -> "VPN 已建立，但无法访问后端 API"
            !trace.success -> "VPN 已建立，但无法通过代理访问公网"
            else -> "真实通信正常，出口 IP ${traceValues["ip"]}"
        }
        // isRunning is false because the check has finished by the time the snapshot is built.
        return@withContext ConnectionCheckSnapshot(
            isRunning = false,
            lastRunAt = checkedAt,
            success = connected,
            summary = summary,
            report = lines.joinToString("\n"),
        )
    }

    private fun lookup(host: String): String {
        val startedAt = System.nanoTime()
        // runCatching turns any resolution error into a "failed" line instead of ending the whole
        // report.
        return runCatching {
            val addresses = InetAddress.getAllByName(host)
            "$host -> ${addresses.joinToString { it.hostAddress.orEmpty() }} (${elapsedMs(startedAt)}ms)"
        }.getOrElse { error ->
            "$host -> 失败 (${elapsedMs(startedAt)}ms): ${error.describe()}"
        }
    }

    /**
     * A non-2xx response still counts as a completed call: its code and protocol are recorded, and
     * success is false.
     */
    private fun request(name: String, url: String): RequestResult {
        val startedAt = System.nanoTime()
        return try {
            client.newCall(
                Request.Builder()
                    .url(url)
                    .get()
                    .build(),
            ).execute().use { response ->
                val body = response.body?.string().orEmpty()
                RequestResult(
                    success = response.isSuccessful,
                    body = body,
                    detail = "$name -> HTTP ${response.code} (${elapsedMs(startedAt)}ms), protocol=${response.protocol}",
                )
            }
        } catch (error: Throwable) {
            RequestResult(
                success = false,
                body = "",
                detail = "$name -> 失败 (${elapsedMs(startedAt)}ms): ${error.describe()}",
            )
        }
    }

    /**
     * Each line is split at its first '=', so "a=b=c" gives key "a" and value "b=c". Lines with no
     * '=' or with a leading '=' are dropped, and for a repeated key the last value wins.
     */
    private fun parseTrace(body: String): Map<String, String> = body.lineSequence().mapNotNull { line ->
        val index = line.indexOf('=')
        if (index <= 0) {
            null
        } else {
            line.substring(0, index) to line.substring(index + 1)
        }
    }.toMap()

    /**
     * Integer division truncates, so 1,999,999 ns reports as 1 ms.
     */
    private fun elapsedMs(startedAt: Long): Long = (System.nanoTime() - startedAt) / 1_000_000L

    private fun Throwable.describe(): String = "${javaClass.simpleName}: ${message ?: "无详细信息"}"

    /**
     * A 36-character UUID shows its first 8 and last 4 characters around "...". Anything of 12
     * characters or fewer is hidden entirely, because 8 plus 4 would reveal all of it.
     */
    private fun String?.maskId(): String {
        if (isNullOrBlank()) return "无"
        if (length <= 12) return "***"
        return "${take(8)}...${takeLast(4)}"
    }

    // Returns -1 when the counters are unavailable or went backwards.
    private fun byteDelta(before: Long, after: Long): Long {
        // For example, before=1000 and after=1750 gives 750, while a negative counter gives -1.
        if (before < 0L || after < 0L || after < before) return -1L
        return after - before
    }

    /**
     * Carries one probe's outcome: the success flag for the verdict, the body for trace parsing
     * and the detail line for the report.
     */
    private data class RequestResult(
        val success: Boolean,
        val body: String,
        val detail: String,
    )
}
