/*
 * Draws one screen that either unlocks an existing vault or creates a new one, depending on
 * whether the caller reports a vault. The typed passwords, the reveal toggles and a local error
 * live in remembered state inside the composable. The caller supplies busy, error and notice, and
 * gets the password back through onSubmit together with a flag that is true only in create mode.
 * While creating, each change to the main password is checked for strength, and that result,
 * together with the confirm field, decides whether submitting is allowed. Hint renders every
 * status line under the fields.
 */
package cn.tallano.safevault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uniffi.vault_ffi.checkMasterPasswordStrength

/**
 * 解锁/创建界面。没有密码库时进入创建模式，额外要求输入两次并显示强度预判。
 *
 * 忙的时候按钮置灰并显示转圈，密码框也一并禁用。
 */
@Composable
fun UnlockScreen(
    hasVault: Boolean,
    busy: Boolean,
    error: String?,
    notice: String?,
    onSubmit: (String, Boolean) -> Unit,
) {
    // Held with remember, so the text survives recomposition. Passwords only reach the caller
    // through onSubmit.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var revealMain by remember { mutableStateOf(false) }
    var revealConfirm by remember { mutableStateOf(false) }
    // Validation message set by this screen. It wins over the caller's error when both exist, and
    // any edit to either field clears it.
    var localError by remember { mutableStateOf<String?>(null) }
    // Create mode is simply the absence of a vault. No separate flag is passed in.
    val create = !hasVault

    // 强度预判只在创建模式用：解锁时跑它既无必要，每键入一个字符还要过一次 FFI。
    val strengthIssue = remember(password) {
        // Recomputed only when password changes. A null result means no objection, and unlock mode
        // always yields null, so the strength term in canSubmit only matters while creating. For
        // example, in create mode with password and confirm both "abc", any non-null issue keeps
        // the button disabled.
        if (create) checkMasterPasswordStrength(password) else null
    }
    // 忙、密码为空，或创建模式下两次不一致、强度不够时都不能提交。
    val canSubmit = !busy &&
            password.isNotEmpty() &&
            (!create || (password == confirm && strengthIssue == null))

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                // 键盘弹起时整列上推，底部的提示才不会被遮住。
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "密匣",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 40.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "SafeVault",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(28.dp))

            Text(
                text = if (create) "新建密码库" else "输入主密码解锁",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(16.dp))

            // Editing clears localError, so a stale mismatch message from a previous press
            // disappears as soon as the user types.
            AppTextField(
                value = password,
                onValueChange = { password = it; localError = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = "主密码",
                trailingIcon = {
                    // 忙的时候也还能切换明文显示。
                    IconButton(onClick = { revealMain = !revealMain }) {
                        // Icon and description show the action a tap will perform: the crossed-out
                        // eye appears while the text is visible.
                        Icon(
                            imageVector = if (revealMain) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (revealMain) "隐藏密码" else "显示密码",
                        )
                    }
                },
                visualTransformation = if (revealMain) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = if (create) ImeAction.Next else ImeAction.Done,
                ),
                singleLine = true,
            )

            // Only create mode shows the confirm field and the hints under it. Unlock mode needs
            // just one entry.
            if (create) {
                Spacer(Modifier.height(12.dp))
                // isError marks the field red only once something has been typed into it. An empty
                // confirm box is not flagged.
                AppTextField(
                    value = confirm,
                    onValueChange = { confirm = it; localError = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = "再输一次",
                    trailingIcon = {
                        IconButton(onClick = { revealConfirm = !revealConfirm }) {
                            Icon(
                                imageVector = if (revealConfirm) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (revealConfirm) "隐藏确认密码" else "显示确认密码",
                            )
                        }
                    },
                    isError = confirm.isNotEmpty() && confirm != password,
                    visualTransformation = if (revealConfirm) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                )
                // 不一致优先提示；否则给出弱密码的原因。
                if (confirm.isNotEmpty() && confirm != password) {
                    // A mismatch suppresses the strength hint below, so at most one of the two
                    // lines shows.
                    Hint("两次输入不一致", isError = true)
                } else if (password.isNotEmpty() && strengthIssue != null) {
                    // Shown in the neutral colour, and only when the password is non-empty. An
                    // empty field shows no strength reason even though the check may return one.
                    Hint(strengthIssue, isError = false)
                }
            }

            if (notice != null) {
                Spacer(Modifier.height(12.dp))
                // The caller's notice is independent of errors, so both can appear at once, notice
                // first.
                Hint(notice, isError = false)
            }
            (localError ?: error)?.let {
                // Only one error line is shown: localError if set, otherwise the caller's error,
                // otherwise nothing.
                Spacer(Modifier.height(12.dp))
                Hint(it, isError = true)
            }

            Spacer(Modifier.height(24.dp))
            AppButton(
                onClick = {
                    when {
                        // A mismatch sets localError instead of submitting. Otherwise onSubmit
                        // gets the password and create, which is true for a new vault and false
                        // for unlocking.
                        create && password != confirm -> localError = "两次输入不一致"
                        else -> onSubmit(password, create)
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = canSubmit,
            ) {
                // Button content swaps to spinner plus progress text while busy. The button is
                // disabled at the same time because canSubmit requires !busy.
                if (busy) {
                    // 算的过程中按钮上显示转圈。
                    CircularProgressIndicator(
                        modifier = Modifier.height(18.dp).width(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(if (create) "正在创建…" else "正在解开…")
                } else {
                    Text(if (create) "创建" else "解锁")
                }
            }

            // 告诉用户“这一秒不是卡了”。
            if (busy) {
                // Extra line under the button, visible only while busy, so a long wait is
                // explained rather than looking frozen.
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Argon2id 正在算密钥，手机上通常需要半秒到一秒",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (create) {
                Spacer(Modifier.height(20.dp))
                // Shown only when creating, in the error colour, because nothing here can recover
                // a forgotten master password.
                Text(
                    text = "主密码只有你知道，程序不保存它，也无法找回。忘记就只能删库重来。",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * 输入框下的一行状态文字：错误用错误色，提示用暗灰，撑满整行宽度。
 */
@Composable
private fun Hint(text: String, isError: Boolean) {
    // The top padding separates the hint from the field above. fillMaxWidth makes the text start
    // at the column's left edge even though the column centres its children.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        color = if (isError) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
