package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.NodeSummary
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.RechargeOrderSummary
import com.pelrolio.anticensor.model.RouteSummary
import com.pelrolio.anticensor.model.TrafficMode

// PLACEHOLDERS, to be deleted: empty stand-ins for the screens (and the pieces the present *Item
// files call) until the screens are written. Each takes what MainScaffold / its caller passes.

@Composable internal fun DiagnosticsScreen(state: AntiCensorUiState, onRunConnectionCheck: () -> Unit, onCopyConnectionCheck: () -> Unit) = Box(Modifier.fillMaxSize())

@Composable internal fun SettingsScreen(state: AntiCensorUiState, onCheckUpdate: () -> Unit, onLogout: () -> Unit) = Box(Modifier.fillMaxSize())

