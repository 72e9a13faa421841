/*
 * Shows either the login form or the registration form, with an animated transition keyed on
 * state.authMode. Each form gets the whole state but only the callbacks it uses. The caller owns
 * every field update and submit action.
 */
package com.pelrolio.anticensor.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.ui.components.Motion

@Composable
internal fun ColumnScope.LoginAuthSection(
    state: AntiCensorUiState,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordLogin: () -> Unit,
    onRegisterUsernameChange: (String) -> Unit,
    onRegisterNicknameChange: (String) -> Unit,
    onRegisterEmailChange: (String) -> Unit,
    onRegisterCodeChange: (String) -> Unit,
    onRegisterPasswordChange: (String) -> Unit,
    onRegisterInviteCodeChange: (String) -> Unit,
    onSendRegisterCode: () -> Unit,
    onRegisterSubmit: () -> Unit
) {
    // Keying on authMode means content animates only when the mode changes, while text edits
    // recompose the current form in place. New content fades in while sliding up from a twelfth of
    // its height below, so a 240 px form starts 20 px lower. Old content only fades out.
    AnimatedContent(
        targetState = state.authMode,
        transitionSpec = {
            (fadeIn(Motion.standard()) + slideInVertically(Motion.standard()) { it / 12 }) togetherWith
                fadeOut(Motion.exit())
        },
        label = "auth_form"
    ) { mode ->
        if (mode == AuthMode.LOGIN) {
            LoginForm(
                state = state,
                onUsernameChange = onUsernameChange,
                onPasswordChange = onPasswordChange,
                onPasswordLogin = onPasswordLogin,
            )
        } else {
            // Any mode other than LOGIN, including REGISTER, falls through to this registration
            // form.
            RegisterForm(
                state = state,
                onRegisterUsernameChange = onRegisterUsernameChange,
                onRegisterNicknameChange = onRegisterNicknameChange,
                onRegisterEmailChange = onRegisterEmailChange,
                onRegisterCodeChange = onRegisterCodeChange,
                onRegisterPasswordChange = onRegisterPasswordChange,
                onRegisterInviteCodeChange = onRegisterInviteCodeChange,
                onSendRegisterCode = onSendRegisterCode,
                onRegisterSubmit = onRegisterSubmit
            )
        }
    }
}
