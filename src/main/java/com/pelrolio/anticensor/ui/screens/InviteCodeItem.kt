/*
 * Renders the invite-code section: the code in large monospaced text that copies itself when
 * pressed, and a share action beside it. Copying goes through copyText and reports back through
 * actions.onCodeCopied. Sharing passes the whole InviteInfo to shareInvite, using the Context
 * given to the constructor. No state is held, and both click lambdas are rebuilt on each
 * composition.
 */
package com.pelrolio.anticensor.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrolio.anticensor.model.InviteInfo
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.GroupLabel
import com.pelrolio.anticensor.ui.components.TextAction
import com.pelrolio.anticensor.ui.components.pressable
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white30

/** 「邀请码」区：大字邀请码（点此复制）+ 分享按钮。 */
class InviteCodeItem(
    private val context: Context,
    private val invite: InviteInfo,
    private val actions: InviteActions,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The label is emitted above the Row rather than inside it, so it spans the full width on
        // its own line.
        GroupLabel("邀请码", Modifier.padding(top = 4.dp))
        // copyText returns true only when the app should confirm the copy itself: Android 13 and
        // later confirm it on their own, and a failed copy gives no confirmation.
        val copyCode = {
            if (copyText(context, invite.code)) actions.onCodeCopied()
        }
        // shareInvite receives the whole invite rather than only its code, so any other InviteInfo
        // fields can go into the shared content.
        val sendInvite = { shareInvite(context, invite) }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets this inner Row fill the width left over by the share action, so the
            // whole span, not just the text, is the press target for copying.
            Row(
                Modifier
                    .weight(1f)
                    .pressable(onClick = copyCode)
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The monospace font gives each character the same width, and 4sp of letter
                // spacing separates the characters further at 34sp.
                Text(
                    invite.code,
                    color = white,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                )
                Spacer(Modifier.size(12.dp))
                // "复制" is the icon's content description for accessibility, and the white30 tint
                // keeps it secondary to the code.
                Icon(
                    Icons.Outlined.ContentCopy,
                    "复制",
                    Modifier.size(18.dp),
                    white30,
                )
            }
            // Share sits outside the weighted Row, so it keeps its natural width at the right end
            // of the line.
            TextAction(
                "分享",
                onClick = sendInvite,
                icon = Icons.Outlined.Share,
            )
        }
        // The 20dp gap is needed because the Row has no bottom padding of its own before the
        // divider.
        Spacer(Modifier.height(20.dp))
        FadeDivider()
    }
}
