package com.pelrolio.anticensor

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.service.AntiCensorVpnService

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var preferUdp = false
    private val repository = AntiCensorRepository()
    private val sessionStore = SessionStore(application)
    private val deviceKeyStore = DeviceKeyStore.getInstance(application)

    companion object

        fun refreshConfig() {
        val token = uiState.antiCensorToken
        if (token == null) { setMessage(message = "请先登录。"); return }
        runBusyTask("正在刷新…") {
            // Status and nodes are both fetched before the state changes, so one failing call
            // leaves the state untouched.
            val status = repository.getStatus(token); val nodes = repository.getNodes(token)
            uiState = uiState.copy(status = status, nodes = nodes, diagnostics = uiState.diagnostics.copy(lastDiagnostic = "已刷新订阅和可用节点", lastSyncAt = sessionStore.loadConfigTime()))
            setMessage("已刷新。")
        }
    }

        fun connectAfterVpnGrant(context: Context) {
        val activeStatus = uiState.status
        if (activeStatus == null || !activeStatus.isActive) { setMessage(message = "订阅未生效，请先购买套餐。"); return }
        val token = uiState.antiCensorToken
        if (token == null) { setMessage(message = "请先登录。"); return }
        runBusyTask("正在连接…") {
            uiState = uiState.copy(connectionStage = ConnectionStage.CONNECTING)
            val isMultiHop = uiState.proxyMode == ProxyMode.MULTI_HOP

            // 双跳：优先使用客户端选择的 routeId；routeId 非空时不传入口/出口节点。
            val multiHopRouteId: String? = if (isMultiHop) uiState.selectedRouteId else null
            // Entry and exit node IDs are sent only when no route ID is set, so a route always
            // takes precedence.
            val multiHopEntryNodeId: String? = if (isMultiHop && multiHopRouteId == null) uiState.multiHopEntryNodeId else null
            val multiHopExitNodeId: String? = if (isMultiHop && multiHopRouteId == null) uiState.multiHopExitNodeId else null
            // With no route chosen, both entry and exit nodes are required; this throws before any
            // session is created.
            if (isMultiHop && multiHopRouteId == null && (multiHopEntryNodeId == null || multiHopExitNodeId == null)) {
                error("请先选择入口节点和出口节点")
            }
            val selectedNodeId: String? = if (!isMultiHop) {
                // Single-hop falls back to the first listed node, and sends null when the node
                // list is empty.
                uiState.selectedNodeId ?: uiState.nodes.firstOrNull()?.id
            } else null
            val config = repository.createConnectionSession(
                authToken = token,
                deviceKeyStore = deviceKeyStore,
                nodeId = selectedNodeId,
                routeId = multiHopRouteId,
                entryNodeId = multiHopEntryNodeId,
                exitNodeId = multiHopExitNodeId,
            )

            // 多跳模式下返回的配置没有 routeLabel：释放刚创建的会话并报错。
            if (isMultiHop && config.routeLabel == null) {
                // runCatching keeps a failed release from replacing the multi-hop error below.
                runCatching { repository.disconnectConnectionSession(token, deviceKeyStore, config.sessionId) }
                error("服务端尚未支持多跳，请先升级服务端")
            }

            try {
                authorizeNodeSessionLenient(config); preferUdp = false
                val preparedRuntime = persistConfigArtifacts(config) ?: error("生成运行配置失败")
                AntiCensorVpnService.connect(
                    context = context,
                    sessionId = config.sessionId,
                    sessionName = config.remark,
                    serverIp = config.server,
                    serverPort = config.port,
                    configJson = preparedRuntime.singBoxConfigJson,
                )
                // The heartbeat starts only after the VPN service was asked to connect without
                // throwing.
                startConnectionHeartbeat(token, config)
                uiState = uiState.copy(currentScreen = AppScreen.HOME, activeConfig = config, preparedRuntimeProfile = preparedRuntime, connectionStage = ConnectionStage.CONNECTING, vpnHint = "正在建立 VPN 通道…", connectionError = null, diagnostics = uiState.diagnostics.copy(lastDiagnostic = "已创建短期连接会话，后端已向节点下发授权", lastSyncAt = sessionStore.loadConfigTime()))
            } catch (throwable: Throwable) {
                // Any failure after the session was created releases it on the server first, then
                // rethrows so the original error still propagates.
                releaseConnectionSession(token, config, "local connect startup failed"); throw throwable
            }
        }
    }

}
