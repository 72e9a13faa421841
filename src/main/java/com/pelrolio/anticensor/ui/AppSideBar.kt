/*
 * Builds the navigation drawer from state in three parts: a header with the user and subscription
 * lines, one item per screen, and a logout item pushed to the bottom. Taps leave only through
 * onScreenChange and onLogout. Nothing in state is changed here.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AppScreen
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.theme.SurfaceCard
import com.pelrolio.anticensor.ui.theme.SurfaceRaised
import com.pelrolio.anticensor.ui.theme.black
import com.pelrolio.anticensor.ui.theme.statusError
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white60

/**
 * Drawer sheet: who is logged in, one entry per screen and logout. CONNECTION has the same title
 * as HOME and shows the same screen, so it gets no entry of its own and marks HOME as selected.
 */
@Composable
internal fun AppSideBar(
    state: AntiCensorUiState,
    onScreenChange: (AppScreen) -> Unit,
    onLogout: () -> Unit,
) {
    val current = if (state.currentScreen == AppScreen.CONNECTION) AppScreen.HOME else state.currentScreen
    // One colour set serves every item. The logout item overrides only its label colour with
    // statusError.
    val itemColors = NavigationDrawerItemDefaults.colors(
        selectedContainerColor = SurfaceRaised,
        unselectedContainerColor = black,
        selectedTextColor = white,
        unselectedTextColor = white60,
    )
    ModalDrawerSheet(drawerContainerColor = SurfaceCard) {
        Column(
            Modifier.statusBarsPadding().padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Without a user, the header shows the not-logged-in text, and the email and points
            // line below is skipped.
            Text(state.user?.nickname ?: "未登录", color = white, style = MaterialTheme.typography.titleLarge)
            state.user?.let { user ->
                Text("${user.email} · 积分 ${user.points}", color = white60, style = MaterialTheme.typography.bodyMedium)
            }
            // No status means no subscription line at all. An inactive status shows the
            // not-subscribed text instead of the remaining days.
            state.status?.let { status ->
                Text(
                    if (status.isActive) "订阅中 · 剩余 ${status.remainingDays} 天" else "当前未订阅",
                    color = white60,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        FadeDivider()
        Spacer(Modifier.height(12.dp))
        // Items follow AppScreen's declaration order. Adding a screen to the enum adds a drawer
        // item with its title.
        AppScreen.entries.filter { it != AppScreen.CONNECTION }.forEach { screen ->
            NavigationDrawerItem(
                label = { Text(screen.title) },
                selected = screen == current,
                onClick = { onScreenChange(screen) },
                modifier = Modifier.padding(horizontal = 12.dp),
                colors = itemColors,
            )
        }
        // ModalDrawerSheet lays out its content as a column, so this spacer takes all leftover
        // height and pushes logout to the bottom.
        Spacer(Modifier.weight(1f))
        // Logout is never marked selected, so it always uses the unselected container colour.
        NavigationDrawerItem(
            label = { Text("退出登录", color = statusError) },
            selected = false,
            onClick = onLogout,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 24.dp),
            colors = itemColors,
        )
    }
}
