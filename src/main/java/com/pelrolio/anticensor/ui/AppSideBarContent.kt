/*
 * Wraps AppSideBar in a callable object that holds the UI state, a coroutine scope and the drawer
 * state, so that each sidebar action first runs the caller's callback and then closes the drawer.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 抽屉侧边栏内容。 */
internal class AppSideBarContent(
    private val state: AntiCensorUiState,
    private val onScreenChange: (AppScreen) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onLogout: () -> Unit,
) {
    /**
     * Screen changes and logout both run the caller's callback synchronously first, then launch
     * the suspending drawer close in scope, because a click lambda cannot suspend; the launched
     * job is not kept or awaited.
     */
    @Composable
    operator fun invoke() =
        AppSideBar(
            state = state,
            onScreenChange = { screen ->
                onScreenChange(screen)
                scope.launch { drawerState.close() }
            },
            onLogout = {
                onLogout()
                scope.launch { drawerState.close() }
            },
        )
}
