/*
 * Shows the current proxy settings as label/value rows read straight from AntiCensorUiState. The
 * route, config and location rows appear only when their data is present.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.runtime.Composable

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.GeoSource
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.ui.components.InfoRow

@Composable
internal fun CurrentConnectionContent(state: AntiCensorUiState) {
    InfoRow(
        label = "代理模式",
        value = if (state.proxyMode == ProxyMode.MULTI_HOP) "多跳" else "普通",
    )
    InfoRow(
        label = "流量范围",
        value = if (state.trafficMode == TrafficMode.GLOBAL) "全局代理" else "仅海外",
    )
    if (state.proxyMode == ProxyMode.MULTI_HOP) {
        // If selectedRouteId matches no route, selected is null and the row falls back to its
        // placeholder text.
        val selected = state.routes.firstOrNull { it.id == state.selectedRouteId }
        // Route name on the first line, then the hop chain
        val routeText = selected?.let { route ->
            "${route.name}\n" + route.hops.joinToString(" → ") { it.name }
        }
        InfoRow(label = "线路", value = routeText ?: "未选择")
    }
    state.config?.let { config ->
        InfoRow("入口地址", "${config.server}:${config.port}")
        InfoRow("配置版本", "v${config.configVersion}")
    }
    state.clientGeo?.let { geo ->
        val place = listOfNotNull(geo.displayName, geo.isp).joinToString(" · ")
        val tag = when (geo.source) {
            // Backend-sourced locations get no suffix.
            GeoSource.BACKEND -> ""
            GeoSource.CACHE -> "（缓存）"
            GeoSource.TIMEZONE -> "（按时区估算）"
        }
        InfoRow("本机位置", "$place$tag")
    }
}
