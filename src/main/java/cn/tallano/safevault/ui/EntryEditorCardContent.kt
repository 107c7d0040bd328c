/*
 * Renders the create or edit form for a vault entry inside a card column: a scrolling block of
 * fields above a fixed Cancel and Save row. Each field reads from and writes straight to a
 * MutableState owned by the caller, so the draft survives recomposition and the caller can read or
 * reset it. The only state kept here is the scroll position. Save reads every holder at click
 * time, passes the values with initial and now to buildEntry, and hands the result to onSave. The
 * generate button only raises the showGenerator flag.
 */
package cn.tallano.safevault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uniffi.vault_ffi.EntryData
import uniffi.vault_ffi.Kind

/**
 * Written as an extension on ColumnScope so it runs inside the caller's column. A null initial
 * means a new entry; otherwise the entry being edited is passed through to buildEntry. now is only
 * forwarded to buildEntry.
 */
@Composable
@Suppress("ContextParameter")
internal fun ColumnScope.EntryEditorCardContent(
    maxHeight: Dp,
    initial: EntryData?,
    title: MutableState<String>,
    kind: MutableState<Kind>,
    username: MutableState<String>,
    url: MutableState<String>,
    secret: MutableState<String>,
    showGenerator: MutableState<Boolean>,
    tagsText: MutableState<String>,
    note: MutableState<String>,
    favorite: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onSave: (EntryData) -> Unit,
    now: Long,
) {
    // Caps the whole card at maxHeight; shorter content keeps the card shorter.
    Column(modifier = Modifier.heightIn(max = maxHeight)) {
        // weight(1f, fill = false) gives the fields only the height the button row leaves free,
        // without stretching short forms, and verticalScroll scrolls any overflow. For example,
        // with maxHeight 600.dp and a 60.dp button row, the fields get at most 540.dp.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp),
        ) {
            // The heading depends only on whether initial is null.
            Text(
                if (initial == null) "新建条目" else "编辑条目",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(14.dp))

            AppTextField(
                value = title.value,
                onValueChange = { title.value = it },
                label = "标题",
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))

            // 分类选择：每种分类一个 FilterChip，选中项高亮。
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Makes one chip per Kind, in declaration order. Selection is derived from
                // kind.value, so exactly one chip is highlighted and a click moves the highlight.
                Kind.entries.forEach { k ->
                    val selected = kind.value == k
                    // The border colors match the container colors, so the outline blends into the
                    // chip in both states.
                    FilterChip(
                        selected = selected,
                        onClick = { kind.value = k },
                        label = {
                            // 文字居中显示。
                            Box(contentAlignment = Alignment.Center) {
                                // The selected label is forced to onPrimary. Otherwise Unspecified
                                // lets the chip's own label color apply.
                                Text(
                                    text = k.label(),
                                    color = if (selected) MaterialTheme.colorScheme.onPrimary else Color.Unspecified,
                                    textAlign = TextAlign.Center
                                )
                            }
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            selectedContainerColor = MaterialTheme.colorScheme.primary,
                            selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = selected,
                            borderColor = MaterialTheme.colorScheme.surfaceVariant,
                            selectedBorderColor = MaterialTheme.colorScheme.primary
                        ),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))

            AppTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = "账号",
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))

            // The Uri keyboard only changes the on-screen keyboard layout; the text is not checked
            // here.
            AppTextField(
                value = url.value,
                onValueChange = { url.value = it },
                label = "网址",
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Spacer(Modifier.height(10.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the field take whatever row width the generate button leaves.
                AppTextField(
                    value = secret.value,
                    onValueChange = { secret.value = it },
                    label = "密码",
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Spacer(Modifier.width(4.dp))
                // This only sets the flag to true; nothing in this composable reads it or clears
                // it.
                AppOutlinedButton(onClick = { showGenerator.value = true }) {
                    Text("生成")
                }
            }
            Spacer(Modifier.height(10.dp))

            // Tags stay as one raw string here and reach buildEntry unsplit.
            AppTextField(
                value = tagsText.value,
                onValueChange = { tagsText.value = it },
                label = "标签（空格或逗号分隔）",
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))

            // The note field is the only multi-line field, showing between 3 and 8 lines.
            AppTextField(
                value = note.value,
                onValueChange = { note.value = it },
                label = "备注",
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
                maxLines = 8,
            )
            Spacer(Modifier.height(14.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("收藏", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(10.dp))
                Switch(
                    checked = favorite.value,
                    onCheckedChange = { favorite.value = it },
                )
            }
        }

        // 底部按钮行固定在卡片底部，不随内容滚动，避免长表单把「取消 / 保存」推到屏外。
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel leaves every state holder untouched, so the draft stays in the caller's
            // hands.
            AppOutlinedButton(onClick = onDismiss) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            // Save is enabled only when the title has a non-whitespace character, so a title of "
            // " keeps it disabled. The values are read when the button is clicked, so the latest
            // edits are saved. Most arguments are Strings, so swapping any two would still
            // compile; keep the order in step with buildEntry's parameters.
            AppButton(
                onClick = { onSave(buildEntry(initial, now, kind.value, title.value, tagsText.value, url.value, username.value, secret.value, note.value, favorite.value)) },
                enabled = title.value.isNotBlank(),
            ) { Text("保存") }
        }
    }
}
