package com.pelrolio.anticensor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrolio.anticensor.data.GeoFallback
import com.pelrolio.anticensor.data.SessionStore
import com.pelrolio.anticensor.model.AntiCensorUiState
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    private val sessionStore: SessionStore,
) : AndroidViewModel(application) {

    private suspend fun loadDashboard(token: String) {
        // Take in-memory geo first, then the stored value, then a time-zone estimate, so the
        // dashboard always has a location before the network answers.
        uiState = uiState.copy(
            clientGeo = uiState.clientGeo
                ?: sessionStore.loadClientGeo()
                ?: GeoFallback.estimateFromTimeZone(),
        )
        // Runs without being awaited, so a slow geo lookup never delays the sections below.
        viewModelScope.launch { refreshClientGeo(token) }
        refreshInviteSilently(token)

        // All six sections start at once; each await below yields a Result rather than throwing.
        val userJob = viewModelScope.async {
            loadDashboardSection("user") {
                runCatching { client.user(token).toUserProfile(settings) }
                    .recoverCatching { getViewer(token).toUserProfile() }
                    .getOrThrow()
            }
        }
        val statusJob = viewModelScope.async {
            loadDashboardSection("status") {
                client.status(token).toAntiCensorStatus()
            }
        }
        val plansJob = viewModelScope.async { loadDashboardSection("plans") { loadPlans() } }
        val purchaseSettingsJob = viewModelScope.async { loadDashboardSection("purchase-settings") { loadPurchaseSettings() } }
        val nodesJob = viewModelScope.async { loadDashboardSection("nodes") { loadNodes(token) } }
        val routesJob = viewModelScope.async { loadDashboardSection("routes") { loadRoutes(token) } }

        val user = userJob.await()
        val status = statusJob.await()
        val plans = plansJob.await()
        val purchaseSettings = purchaseSettingsJob.await()
        val nodes = nodesJob.await()
        val routes = routesJob.await()
        // Routes are left out of the auth and error checks.
        val sectionResults = listOf(user, status, plans, purchaseSettings, nodes)
        // The first auth-expired failure wins; routes cannot trigger a logout.
        val expired = sectionResults
            .mapNotNull { it.exceptionOrNull() }
            .firstOrNull(::isAuthExpired)
        if (expired != null) {
            sessionStore.clearSession()
            // Builds a fresh state, so the token and all loaded data are dropped; only lastError
            // carries over.
            uiState = AntiCensorUiState(
                isRefreshing = false,
                diagnostics = uiState.diagnostics.copy(
                    lastError = expired.message,
                ),
                error = "登录状态已失效，请重新登录。",
            )
            return
        }

        // A failed section keeps its previous value instead of blanking the screen.
        val resolvedRoutes = routes.getOrElse { uiState.routes }
        val resolvedNodes = nodes.getOrElse { uiState.nodes }
        // A route selection is kept only if that route still exists, with no default.
        val selectedRouteId = uiState.selectedRouteId
            ?.takeIf { selectedId -> resolvedRoutes.any { it.id == selectedId } }
        // A missing node falls back to the first node, or null when the list is empty.
        val selectedNodeId = uiState.selectedNodeId
            ?.takeIf { selectedId -> resolvedNodes.any { it.id == selectedId } }
            ?: resolvedNodes.firstOrNull()?.id
        // Reports the first failure in section order; no failure keeps the old lastError.
        val error = sectionResults.firstOrNull { it.isFailure }
            ?.exceptionOrNull()
            ?.let(::userFacingError)
        uiState = uiState.copy(
            token = token,
            user = user.getOrElse { uiState.user },
            status = status.getOrElse { uiState.status },
            plans = plans.getOrElse { uiState.plans },
            nodes = resolvedNodes,
            routes = resolvedRoutes,
            purchaseSettings = purchaseSettings.getOrElse { uiState.purchaseSettings },
            diagnostics = uiState.diagnostics.copy(
                lastError = error ?: uiState.diagnostics.lastError,
                lastConfigRequestMs = sessionStore.loadConfigTime(),
            ),
            selectedNodeId = selectedNodeId,
            selectedRouteId = selectedRouteId,
            multiHopEntryNodeId = uiState.multiHopEntryNodeId
                ?.takeIf { selectedId -> resolvedNodes.any { it.id == selectedId } },
            multiHopExitNodeId = uiState.multiHopExitNodeId
                ?.takeIf { selectedId -> resolvedNodes.any { it.id == selectedId } },
        )
    }

}
