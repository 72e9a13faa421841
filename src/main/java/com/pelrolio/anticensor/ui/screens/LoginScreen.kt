/*
 * Renders the sign-in screen: a globe hero sized from the available height, then a column of
 * blocks that fade in one after another. The blocks hold the title, a quick-login action, the mode
 * switch, and either the password form or the registration form, picked by state.authMode. All
 * values come down from one AntiCensorUiState, and every edit or tap goes back out through a
 * callback, so the only local state is each block's reveal animation. A field's error replaces its
 * placeholder only when authError names that field. Submit buttons stay disabled while a required
 * field is blank or state.isBusy is true.
 */
package com.pelrolio.anticensor.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.AuthField
import com.pelrolio.anticensor.model.AuthMode
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.LineField
import com.pelrolio.anticensor.ui.components.Motion
import com.pelrolio.anticensor.ui.components.PrimaryButton
import com.pelrolio.anticensor.ui.components.TextAction
import com.pelrolio.anticensor.ui.globe.ConnectionGlobe
import com.pelrolio.anticensor.ui.globe.sharedGlobe
import com.pelrolio.anticensor.ui.theme.black
import com.pelrolio.anticensor.ui.theme.white30
import com.pelrolio.anticensor.ui.theme.white60
import kotlinx.coroutines.delay

/**
 * Stateless entry point. It reads only from state and forwards each field change or action to the
 * matching callback without changing it, so the caller owns the form values and must feed updated
 * state back in.
 */
@Composable
fun LoginScreen(
    state: AntiCensorUiState,
    onAuthModeChange: (AuthMode) -> Unit,
    onQuickLogin: () -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRegisterUsernameChange: (String) -> Unit,
    onRegisterNicknameChange: (String) -> Unit,
    onRegisterEmailChange: (String) -> Unit,
    onRegisterCodeChange: (String) -> Unit,
    onRegisterPasswordChange: (String) -> Unit,
    onRegisterInviteCodeChange: (String) -> Unit,
    onSendRegisterCode: () -> Unit,
    onRegisterSubmit: () -> Unit,
    onPasswordLogin: () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The hero takes 36% of the available height, clamped to 200–320dp. For example, 800dp
        // gives 288dp, 500dp gives 180dp and is raised to 200dp, and 1000dp gives 360dp and is
        // capped at 320dp.
        val heroHeight = (maxHeight * 0.36f).coerceIn(200.dp, 320.dp)
        // The IME padding is applied inside the scroll modifier, so it adds space to the scrolled
        // content. This lets the lower fields be scrolled up above the on-screen keyboard instead
        // of being covered by it.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding(),
        ) {
            // Status-bar padding comes before the height, so the box's total height is the
            // status-bar inset plus heroHeight, and the globe starts below the bar.
            Box(Modifier.fillMaxWidth().statusBarsPadding().height(heroHeight)) {
                // The globe gets no connection data: a null first argument, two empty lists and
                // the IDLE stage, with focused set to true.
                ConnectionGlobe(
                    null,
                    emptyList(),
                    emptyList(),
                    ConnectionStage.IDLE,
                    modifier = Modifier.fillMaxSize().sharedGlobe(),
                    focused = true,
                )
            }
            // Navigation-bar padding plus the 32dp bottom padding keep the last button above the
            // system navigation area when scrolled to the end.
            Column(
                Modifier.fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 28.dp)
                    .padding(bottom = 32.dp),
            ) {
                // The order values 0 to 3 set how long each block waits before appearing, so the
                // blocks show top to bottom.
                Reveal(0) {
                    Text(
                        "示例应用",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Black,
                    )
                }
                Spacer(Modifier.height(28.dp))
                // Both the hint text and the one-tap login action sit in a single Reveal, so they
                // appear together.
                Reveal(1) {
                    Text("能连上就准入，不必记账号", color = white60, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    TextAction("一键登录", onQuickLogin)
                }
                Spacer(Modifier.height(28.dp))
                Reveal(2) { LoginAuthModeSwitch(state = state, onAuthModeChange = onAuthModeChange) }
                Spacer(Modifier.height(8.dp))
                Reveal(3) {
                    // Switching authMode cross-fades between the two forms. Field values live in
                    // state rather than in the forms, so text typed in one mode is still there
                    // after switching away and back.
                    AnimatedContent(
                        targetState = state.authMode,
                        transitionSpec = { fadeIn(Motion.gentle()) togetherWith fadeOut(Motion.exit()) },
                        label = "authForm",
                    ) { mode ->
                        when (mode) {
                            AuthMode.LOGIN ->
                                LoginForm(state, onUsernameChange, onPasswordChange, onPasswordLogin)
                            AuthMode.REGISTER -> RegisterForm(
                                state = state,
                                onRegisterUsernameChange = onRegisterUsernameChange,
                                onRegisterNicknameChange = onRegisterNicknameChange,
                                onRegisterEmailChange = onRegisterEmailChange,
                                onRegisterCodeChange = onRegisterCodeChange,
                                onRegisterPasswordChange = onRegisterPasswordChange,
                                onRegisterInviteCodeChange = onRegisterInviteCodeChange,
                                onSendRegisterCode = onSendRegisterCode,
                                onRegisterSubmit = onRegisterSubmit,
                            )
                        }
                    }
                }
            }
        }
        // 状态栏底色遮罩
        Box(
            Modifier.fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(black),
        )
    }
}

/**
 * Shows content hidden at first, then fades and slides it in after a delay that grows with order.
 * The content is wrapped in a full-width Column so every block stretches across the screen.
 */
@Composable
private fun Reveal(order: Int, content: @Composable ColumnScope.() -> Unit) {
    // remember keeps the same transition state across recompositions, so the enter animation runs
    // once per entry into composition and is not restarted by later state changes.
    val visible = remember { MutableTransitionState(false) }
    // The Unit key starts this effect only once per entry into composition. Leaving and
    // re-entering the composition creates a new hidden state and plays the reveal again.
    LaunchedEffect(Unit) {
        // The delay is 120ms plus 70ms per step: order 0 waits 120ms and order 3 waits 330ms.
        delay(120L + order * 70L)
        visible.targetState = true
    }
    // The slide starts one sixth of the content's own height below its final position. A 60px
    // block, for example, rises from 10px lower.
    AnimatedVisibility(
        visibleState = visible,
        enter = fadeIn(Motion.gentle()) + slideInVertically(Motion.gentle()) { it / 6 },
    ) { Column(Modifier.fillMaxWidth()) { content() } }
}

// 仅当表单错误属于该字段时返回其提示文本
private fun AntiCensorUiState.fieldError(field: AuthField): String? =
    authError?.takeIf { it.field == field }?.text

/**
 * Puts a label between two dividers. Both dividers have weight 1, so they split the width left
 * after the text and the 12dp gaps equally.
 */
@Composable
internal fun OrDivider(text: String) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FadeDivider(Modifier.weight(1f))
        Text(text, color = white30, style = MaterialTheme.typography.labelSmall)
        FadeDivider(Modifier.weight(1f))
    }
}

/**
 * The password login form. Errors tagged ACCOUNT or PASSWORD show in their own field; an error
 * tagged with any other field leaves both fields unmarked.
 */
@Composable
internal fun LoginForm(
    state: AntiCensorUiState,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordLogin: () -> Unit,
) {
    // isNotBlank is used, so input made only of spaces still leaves the button disabled.
    val canSubmit = state.usernameOrEmail.isNotBlank() && state.password.isNotBlank()
    val accountError = state.fieldError(AuthField.ACCOUNT)
    val passwordError = state.fieldError(AuthField.PASSWORD)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // When accountError is set, its text replaces the hint in the placeholder slot and the
        // field is drawn in its error style.
        LineField(
            value = state.usernameOrEmail,
            onValueChange = onUsernameChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(accountError ?: "用户名或邮箱") },
            isError = accountError != null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        // The password field masks its input and uses a Done IME action, since it is the last
        // field in this form.
        LineField(
            value = state.password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(passwordError ?: "密码") },
            isError = passwordError != null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        )
        Spacer(Modifier.height(14.dp))
        // The button needs both fields filled and no request in progress. A blank field or
        // state.isBusy being true disables it.
        PrimaryButton(
            text = "登录",
            onClick = onPasswordLogin,
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit && !state.isBusy,
        )
    }
}

/**
 * The registration form. Each field looks up its error from authError by its own AuthField tag.
 * The invite code field instead reads state.registerInviteError, so an invite error can show
 * alongside an error on another field.
 */
@Composable
internal fun RegisterForm(
    state: AntiCensorUiState,
    onRegisterUsernameChange: (String) -> Unit,
    onRegisterNicknameChange: (String) -> Unit,
    onRegisterEmailChange: (String) -> Unit,
    onRegisterCodeChange: (String) -> Unit,
    onRegisterPasswordChange: (String) -> Unit,
    onRegisterInviteCodeChange: (String) -> Unit,
    onSendRegisterCode: () -> Unit,
    onRegisterSubmit: () -> Unit,
) {
    // The invite code is left out of this check, matching its optional label. The other five
    // fields must each contain a non-space character before the button can be enabled.
    val canSubmit = state.registerUsername.isNotBlank() &&
        state.registerNickname.isNotBlank() &&
        state.registerEmail.isNotBlank() &&
        state.registerCode.isNotBlank() &&
        state.registerPassword.isNotBlank()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LineField(
            value = state.registerUsername,
            onValueChange = onRegisterUsernameChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(state.fieldError(AuthField.USERNAME) ?: "用户名") },
            isError = state.fieldError(AuthField.USERNAME) != null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        LineField(
            value = state.registerNickname,
            onValueChange = onRegisterNicknameChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(state.fieldError(AuthField.NICKNAME) ?: "昵称") },
            isError = state.fieldError(AuthField.NICKNAME) != null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        LineField(
            value = state.registerEmail,
            onValueChange = onRegisterEmailChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(state.fieldError(AuthField.EMAIL) ?: "邮箱") },
            isError = state.fieldError(AuthField.EMAIL) != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        )
        // The trailing action shows the remaining seconds while verificationCountdown is above
        // zero. For example, 45 shows "45s 后重发" and the action is disabled. At 0 it shows "发送验证码",
        // and it is enabled only if an email has been entered.
        LineField(
            value = state.registerCode,
            onValueChange = onRegisterCodeChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(state.fieldError(AuthField.CODE) ?: "验证码") },
            isError = state.fieldError(AuthField.CODE) != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            trailing = {
                TextAction(
                    text = if (state.verificationCountdown > 0) "${state.verificationCountdown}s 后重发" else "发送验证码",
                    onClick = onSendRegisterCode,
                    enabled = state.verificationCountdown == 0 && state.registerEmail.isNotBlank(),
                    color = white60,
                )
            },
        )
        LineField(
            value = state.registerPassword,
            onValueChange = onRegisterPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(state.fieldError(AuthField.PASSWORD) ?: "密码") },
            isError = state.fieldError(AuthField.PASSWORD) != null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
        )
        // The invite field requests uppercase ASCII input and ends the form with a Done action.
        LineField(
            value = state.registerInviteCode,
            onValueChange = onRegisterInviteCodeChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(state.registerInviteError ?: "邀请码（选填）") },
            isError = state.registerInviteError != null,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
        )
        Spacer(Modifier.height(14.dp))
        // The button is disabled while any required field is blank or state.isBusy is true.
        // onRegisterSubmit receives no arguments, so the caller reads the values from its own
        // state.
        PrimaryButton(
            text = "注册并登录",
            onClick = onRegisterSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit && !state.isBusy,
        )
    }
}
