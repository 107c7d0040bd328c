/*
 * Renders a password-generator panel whose settings live in MutableState holders passed in by the
 * caller, so the caller owns the values and keeps them across recompositions. Content() draws a
 * length slider, six toggles and a preview. Changing a setting only writes its state. A new
 * password appears only when the generate button calls regeneratePassword, which builds a
 * GeneratorSpec and writes the result into preview. The use button hands preview's current text to
 * onUse, and cancel calls onDismiss, while the caller-computed anyCharset flag gates the preview
 * text and two of the buttons.
 */
package cn.tallano.safevault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uniffi.vault_ffi.GeneratorSpec
import uniffi.vault_ffi.generatePassword

/**
 * Keeps no state of its own: reads of the MutableState fields during composition subscribe this UI
 * to them, so any write by a control or by regeneratePassword triggers recomposition.
 */
private class PasswordGeneratorContent(
    private val maxHeight: Dp,
    private val anyCharset: Boolean,
    private val length: MutableState<Float>,
    private val uppercase: MutableState<Boolean>,
    private val lowercase: MutableState<Boolean>,
    private val digits: MutableState<Boolean>,
    private val symbols: MutableState<Boolean>,
    private val excludeAmbiguous: MutableState<Boolean>,
    private val requireEach: MutableState<Boolean>,
    private val preview: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onUse: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .heightIn(max = maxHeight)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("生成密码", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            Text("长度 ${length.value.toInt()}", style = MaterialTheme.typography.bodyMedium)
            // The range 8..64 spans 56 units, and 55 steps create 57 stops, so every stop is a
            // whole number. For example, the label shows 20 when the value is 20.0.
            Slider(
                value = length.value,
                onValueChange = remember { { value: Float -> length.value = value } },
                valueRange = 8f..64f,
                steps = 55,
                modifier = Modifier.fillMaxWidth(),
            )
            // Each setter lambda is remembered so the same instance is passed on every
            // recomposition. It captures the MutableState object rather than its value, so it
            // always writes the live state.
            GeneratorSwitch("大写字母 A-Z", uppercase.value, remember { { value: Boolean -> uppercase.value = value } })
            GeneratorSwitch("小写字母 a-z", lowercase.value, remember { { value: Boolean -> lowercase.value = value } })
            GeneratorSwitch("数字 0-9", digits.value, remember { { value: Boolean -> digits.value = value } })
            GeneratorSwitch("符号 !@#…", symbols.value, remember { { value: Boolean -> symbols.value = value } })
            GeneratorSwitch("排除易混淆字符 0O1lI", excludeAmbiguous.value, remember { { value: Boolean -> excludeAmbiguous.value = value } })
            GeneratorSwitch("每类至少一个", requireEach.value, remember { { value: Boolean -> requireEach.value = value } })
            Spacer(Modifier.height(12.dp))
            // When no charset is enabled, an error-coloured hint replaces the preview. The old
            // preview value stays in state and reappears once a charset is turned back on.
            Text(
                text = if (anyCharset) preview.value else "至少选一类字符",
                modifier = Modifier.fillMaxWidth(),
                color = if (anyCharset) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "改参数不会自动重算，点「生成」才按新参数出密码",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The key anyCharset rebuilds the click lambda when the flag changes, because the
                // lambda captures the flag by value and regeneratePassword returns early when it
                // is false.
                AppOutlinedButton(
                    onClick = remember(anyCharset) {
                        {
                            regeneratePassword(
                                anyCharset = anyCharset,
                                length = length,
                                uppercase = uppercase,
                                lowercase = lowercase,
                                digits = digits,
                                symbols = symbols,
                                excludeAmbiguous = excludeAmbiguous,
                                requireEach = requireEach,
                                preview = preview,
                            )
                        }
                    },
                    enabled = anyCharset,
                ) {
                    Text("生成")
                }
                AppOutlinedButton(onClick = onDismiss) {
                    Text("取消")
                }
                // preview.value is read at click time, not at composition, so onUse gets the
                // latest generated text. The enabled check keeps an empty preview from being
                // handed over.
                AppButton(
                    onClick = remember(onUse) { { onUse(preview.value) } },
                    enabled = anyCharset && preview.value.isNotEmpty(),
                ) {
                    Text("使用此密码")
                }
            }
        }
    }
}

/**
 * Fills preview from generatePassword, as the editor's regenerate() does: with every charset off,
 * or when generation fails, preview keeps its old value.
 */
private fun regeneratePassword(
    anyCharset: Boolean,
    length: MutableState<Float>,
    uppercase: MutableState<Boolean>,
    lowercase: MutableState<Boolean>,
    digits: MutableState<Boolean>,
    symbols: MutableState<Boolean>,
    excludeAmbiguous: MutableState<Boolean>,
    requireEach: MutableState<Boolean>,
    preview: MutableState<String>,
) {
    // Repeats the disabled state of the generate button as a guard, so calling this directly with
    // no charset leaves preview untouched.
    if (!anyCharset) return
    runCatching {
        // toUInt truncates the float, so 20.0 becomes 20u. The slider's 8..64 range keeps the
        // value positive.
        generatePassword(
            GeneratorSpec(length.value.toUInt(), uppercase.value, lowercase.value, digits.value, symbols.value, excludeAmbiguous.value, requireEach.value),
        ).password
    }.onSuccess { preview.value = it }
}
