/*
 * Turns an AntiCensorConfig into a sing-box JSON config string, stamped with the session id and
 * the current instant. prepare hands off to buildSingBoxConfig, which checks the node fields and
 * builds a VLESS REALITY outbound. When a UDP fallback exists, it also adds a Hysteria2 outbound
 * from buildUdpOutbound and a group that takes the proxy tag. A TUN inbound, a local DNS server
 * and routing rules are then built around whichever outbound owns that tag.
 */
package com.pelrolio.anticensor.data

import android.content.Context
import com.pelrolio.anticensor.model.AntiCensorConfig
import com.pelrolio.anticensor.model.PreparedRuntimeProfile
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.model.UdpFallback
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class RuntimeConfigPreparer(private val context: Context) {
    /**
     * Throws IllegalArgumentException from the require checks when the server, port, UUID, public
     * key or fallback port is invalid; preferUdp only matters when config.fallback is set.
     */
    fun prepare(
        config: AntiCensorConfig,
        trafficMode: TrafficMode,
        preferUdp: Boolean = false,
    ): PreparedRuntimeProfile {
        val sessionId = config.sessionId
        val singBoxJson = buildSingBoxConfig(config, trafficMode, preferUdp).toString()
        return PreparedRuntimeProfile(
            sessionId = sessionId,
            singBoxConfigJson = singBoxJson,
            preparedAt = Instant.now().toString(),
        )
    }

    private fun buildSingBoxConfig(
        config: AntiCensorConfig,
        trafficMode: TrafficMode,
        preferUdp: Boolean,
    ): JSONObject {
        // Each required field is trimmed before its blank check, so whitespace-only values fail
        // like empty ones; a port of 0 or 70000 is rejected.
        val server = config.server.trim()
        require(server.isNotBlank()) { "节点服务器地址为空" }
        require(config.port in 1..65535) { "节点端口不正确" }
        val uuid = config.uuid.trim()
        require(uuid.isNotBlank()) { "连接 UUID 为空" }
        val publicKey = config.publicKey.trim()
        require(publicKey.isNotBlank()) { "REALITY 公钥为空" }
        // A blank SNI falls back to the server address and a blank fingerprint to chrome, so
        // neither reaches the TLS block empty.
        val sni = config.sni.trim().ifBlank { server }
        val fingerprint = config.fingerprint.trim().ifBlank { "chrome" }

        val hasFallback = config.fallback != null
        // With a fallback, the VLESS outbound is named proxy-tcp so the selector or urltest group
        // can own proxy; without one, the VLESS outbound is proxy itself, so route.final and
        // download_detour always resolve.
        val proxyTag = if (hasFallback) TAG_TCP else TAG_PROXY

        val proxyOutbound = JSONObject()
            .put("type", "vless")
            .put("tag", proxyTag)
            .put("server", server)
            .put("server_port", config.port)
            .put("uuid", uuid)
            .apply {
                // flow is written only when non-blank, while short_id below is written even when
                // it trims to empty.
                config.flow.trim().takeIf { it.isNotBlank() }?.let { put("flow", it) }
                put(
                    "tls",
                    JSONObject()
                        .put("enabled", true)
                        .put("server_name", sni)
                        .put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint))
                        .put(
                            "reality",
                            JSONObject()
                                .put("enabled", true)
                                .put("public_key", publicKey)
                                .put("short_id", config.shortId.trim()),
                        ),
                )
            }

        // The same array is appended to again further down, ending with direct and block: VLESS,
        // then the optional UDP outbound and group, then direct, block.
        val outbounds = JSONArray().put(proxyOutbound)

        // 有 UDP 备用时加 UDP 出站与 selector / urltest 选择分组
        config.fallback?.let { fb ->
            outbounds.put(buildUdpOutbound(fb))
            outbounds.put(
                if (preferUdp) {
                    // A manual selector defaulting to proxy-udp; interrupt_exist_connections
                    // closes open connections when the chosen member changes.
                    JSONObject()
                        .put("type", "selector")
                        .put("tag", TAG_PROXY)
                        .put("outbounds", JSONArray().put(TAG_UDP).put(TAG_TCP))
                        .put("default", TAG_UDP)
                        .put("interrupt_exist_connections", true)
                } else {
                    // Otherwise urltest probes PROBE_URL every 30s and switches only when another
                    // member beats the current one by more than the 500 ms tolerance.
                    JSONObject()
                        .put("type", "urltest")
                        .put("tag", TAG_PROXY)
                        .put("outbounds", JSONArray().put(TAG_TCP).put(TAG_UDP))
                        .put("url", PROBE_URL)
                        .put("interval", "30s")
                        .put("tolerance", 500)
                        .put("idle_timeout", "30m")
                        .put("interrupt_exist_connections", true)
                },
            )
        }

        // The first rule hijacks DNS traffic into the local DNS server. Overseas-only sends China's
        // sites and addresses direct, by rule sets fetched through the proxy. All other traffic
        // falls through to route.final, "proxy".
        val rules = JSONArray()
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        // ruleSets stays empty outside OVERSEAS_ONLY, and the route block then omits rule_set
        // entirely.
        val ruleSets = JSONArray()
        if (trafficMode == TrafficMode.OVERSEAS_ONLY) {
            listOf(GEOIP_CN to GEOIP_CN_URL, GEOSITE_CN to GEOSITE_CN_URL).forEach { (tag, url) ->
                ruleSets.put(
                    JSONObject().put("type", "remote").put("tag", tag).put("format", "binary")
                        .put("url", url).put("download_detour", TAG_PROXY),
                )
            }
            // Placed after the DNS hijack rule, so DNS is still caught first; direct names the
            // direct outbound appended below.
            rules.put(JSONObject().put("rule_set", JSONArray().put(GEOIP_CN).put(GEOSITE_CN)).put("outbound", "direct"))
        }
        // The TUN inbound with auto_route captures device traffic with strict_route off, and DNS
        // goes through a single local server, which is also dns.final.
        return JSONObject()
            .put("log", JSONObject().put("level", "debug"))
            .put(
                "dns",
                JSONObject()
                    .put("servers", JSONArray().put(JSONObject().put("type", "local").put("tag", "local")))
                    .put("final", "local"),
            )
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun-in")
                        .put("interface_name", "ninan0")
                        .put("address", JSONArray().put("172.19.0.1/30"))
                        .put("stack", "mixed")
                        .put("mtu", 1500)
                        .put("auto_route", true)
                        .put("strict_route", false),
                ),
            )
            .put(
                "outbounds",
                outbounds
                    .put(JSONObject().put("type", "direct").put("tag", "direct"))
                    .put(JSONObject().put("type", "block").put("tag", "block")),
            )
            .put(
                "route",
                JSONObject()
                    .put("auto_detect_interface", true)
                    .put("rules", rules)
                    .apply { if (ruleSets.length() > 0) put("rule_set", ruleSets) }
                    .put("final", TAG_PROXY),
            )
    }

    /**
     * Only the port is checked; server, passwords and certPin pass through unchecked. TLS uses the
     * fixed UDP_SNI with h3 ALPN and pins the SHA-256 of the server certificate's public key.
     */
    private fun buildUdpOutbound(fb: UdpFallback): JSONObject {
        require(fb.port in 1..65535) { "UDP 备用端口不正确" }
        return JSONObject()
            .put("type", "hysteria2")
            .put("tag", TAG_UDP)
            .put("server", fb.server)
            .put("server_port", fb.port)
            .put("password", fb.password)
            .put(
                "obfs",
                JSONObject().put("type", "salamander").put("password", fb.obfsPassword),
            )
            .put(
                "tls",
                JSONObject()
                    .put("enabled", true)
                    .put("server_name", UDP_SNI)
                    .put("alpn", JSONArray().put("h3"))
                    .put("certificate_public_key_sha256", JSONArray().put(fb.certPin)),
            )
    }

    private companion object {
        /**
         * Referenced by route.final, each rule-set download_detour and either the group or the
         * VLESS outbound, so exactly one outbound carries it.
         */
        const val TAG_PROXY = "proxy"
        const val TAG_TCP = "proxy-tcp"
        const val TAG_UDP = "proxy-udp"
        const val PROBE_URL = "https://www.gstatic.com/generate_204"
        const val UDP_SNI = "www.cloudflare.com"
        const val GEOIP_CN = "geoip-cn"
        const val GEOSITE_CN = "geosite-cn"
        const val GEOIP_CN_URL = "https://raw.githubusercontent.com/SagerNet/sing-geoip/rule-set/geoip-cn.srs"
        const val GEOSITE_CN_URL = "https://raw.githubusercontent.com/SagerNet/sing-geosite/rule-set/geosite-cn.srs"
    }
}
