/*
 * Builds the cloud sign-in form from five saveable values and passes every account action to the
 * view model. Two flags, usePassword and registering, decide which fields appear and where the
 * send and submit taps go. While login.busy is true, every input and every sign-in button is
 * disabled, so a new request cannot start until the current one reports back through login's error
 * or notice. The privacy and local-only buttons stay active throughout.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.PageTitle
import com.briteto.babylog.ui.PrimaryActionButton
import com.briteto.babylog.ui.StatusBanner

/**
 * Phone sign-in: an SMS code, or a password; a new account sends its code through sign-up and is
 * finished with that code. Every step runs one at a time in the view model, which reports its
 * failure in [login].
 */
@Composable
internal fun LoginScreen(model: CloudViewModel, login: LoginUiState, onOpenPrivacy: () -> Unit, onOpenLocal: () -> Unit) {
    // rememberSaveable keeps the typed phone, code and password, and both flags, across
    // configuration changes and saved-state restore.
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // usePassword survives a trip into registration and back, and it only takes effect while
    // registering is false.
    var usePassword by rememberSaveable { mutableStateOf(false) }
    var registering by rememberSaveable { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    // A password login needs no code; every other way ends with the SMS code.
    val passwordOnly = usePassword && !registering
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("cloud-login").padding(horizontal = BabyLogSpacing.page).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
    ) {
        PageTitle(if (registering) "注册宝记" else "登录宝记", subtitle = "登录后，家人可以一起记录和照护宝宝")
        OutlinedTextField(
            phone,
            { phone = it },
            Modifier.fillMaxWidth().testTag("cloud-phone"),
            enabled = !login.busy,
            label = { Text("手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            trailingIcon = if (passwordOnly) null else {
                {
                    // The send button gets the function reference for the cooldown rather than a
                    // value read once, so it can query the remaining seconds itself.
                    PhoneOtpSendButton(phone, registering, login.busy, model.auth::phoneOtpRemainingSeconds) {
                        // During registration the code is sent through sign-up with the password
                        // already entered, so the password must be filled in before tapping send.
                        if (registering) model.signup(phone, password) else model.sendOtp(phone)
                    }
                }
            },
        )
        // Shown for a password login and for registration, and hidden only for a plain SMS login.
        if (usePassword || registering) {
            OutlinedTextField(
                password,
                { password = it },
                Modifier.fillMaxWidth().testTag("cloud-password"),
                enabled = !login.busy,
                label = { Text(if (registering) "设置密码" else "密码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        }
        // Shown whenever passwordOnly is false, which includes registration, where this code
        // completes the new account.
        if (!passwordOnly) {
            OutlinedTextField(
                code,
                { code = it },
                Modifier.fillMaxWidth().testTag("cloud-code"),
                enabled = !login.busy,
                label = { Text("短信验证码") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        // An error and a notice can show together; only the error gets the error tone and a test
        // tag.
        login.error?.let { StatusBanner(it, Modifier.testTag("cloud-login-error"), tone = BannerTone.ERROR) }
        login.notice?.let { StatusBanner(it) }
        // Submit follows passwordOnly: it calls passwordLogin, or it calls verify with the code,
        // which also finishes sign-up. It is enabled only with a non-blank phone plus either a
        // non-empty password, where spaces alone count, or a non-blank code.
        PrimaryActionButton(
            if (registering) "完成注册" else "登录",
            { if (passwordOnly) model.passwordLogin(phone, password) else model.verify(phone, code) },
            Modifier.fillMaxWidth().testTag("cloud-login-submit"),
            enabled = !login.busy && phone.isNotBlank() && (if (passwordOnly) password.isNotEmpty() else code.isNotBlank()),
        )
        // Hidden during registration, because that flow always needs both a password and a code.
        if (!registering) {
            TextButton({ usePassword = !usePassword }, Modifier.testTag("cloud-login-mode"), enabled = !login.busy) {
                Text(if (usePassword) "使用短信验证码登录" else "使用密码登录")
            }
        }
        // Switching between login and registration keeps whatever has already been typed.
        TextButton({ registering = !registering }, Modifier.testTag("cloud-register"), enabled = !login.busy) {
            Text(if (registering) "已有账号，去登录" else "没有账号？注册")
        }
        if (model.auth.appleAvailable) {
            // The view model receives the URI opener, so it can launch the Apple sign-in page
            // itself.
            TextButton({ model.apple(uriHandler::openUri) }, Modifier.testTag("cloud-apple"), enabled = !login.busy) { Text("通过 Apple 登录") }
        }
        TextButton(onOpenPrivacy) { Text("隐私说明") }
        TextButton(onOpenLocal, Modifier.testTag("cloud-open-local")) { Text("先不登录，只在本机记录") }
    }
}
