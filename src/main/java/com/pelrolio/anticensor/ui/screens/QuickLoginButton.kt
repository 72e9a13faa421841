/*
 * Shows a full-width primary button that invokes onQuickLogin and names the PelroLio app, with a
 * small faded caption centred beneath it.
 */
package com.pelrolio.anticensor.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrolio.anticensor.ui.components.PrimaryButton
import com.pelrolio.anticensor.ui.theme.white30

@Composable
internal fun ColumnScope.QuickLoginButton(
    onQuickLogin: () -> Unit
) {
    PrimaryButton(
        text = "使用 PelroLio 快速登录",
        onClick = onQuickLogin,
        icon = Icons.AutoMirrored.Outlined.Login,
        modifier = Modifier.fillMaxWidth()
    )
    // Leaves an 8 dp gap between the button and the caption.
    Spacer(Modifier.height(8.dp))
    // align is available only because the receiver is ColumnScope. It centres the caption even
    // when the column aligns its children to the start.
    Text(
        "跳转到本机的 PelroLio App 授权，无需输入密码",
        modifier = Modifier.align(Alignment.CenterHorizontally),
        color = white30,
        style = MaterialTheme.typography.labelSmall
    )
}
