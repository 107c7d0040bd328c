/*
 * Builds the settings dialog in Compose. The public entry point keeps three pieces of remembered
 * state: the tab index, the pending auto-lock choice and the privacy-policy flag. It passes those
 * holders to a private content card, which swaps between three tab bodies and shows a footer whose
 * buttons depend on the tab. Backup, restore, folder picking and the auto-backup switch are plain
 * callbacks, so their results come back only through the settingsMessage and autoBackupTree
 * parameters. The privacy policy opens as a second dialog beside the settings dialog, not inside
 * it.
 */
package cn.tallano.safevault.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.tallano.safevault.R
import cn.tallano.safevault.data.AutoLockPolicy
import uniffi.vault_ffi.coreVersion

/**
 * 设置弹窗：自动锁定 / 备份 / 关于三个选项卡。选项卡、待确认的档位和隐私政策开关归这里管，
 * 档位要按「确定」才交给 [onAutoLockConfirm]。
 */
@Composable
fun SettingsDialog(
    autoLockMinutes: Int,
    autoBackupTree: Uri?,
    settingsMessage: String?,
    onInteraction: () -> Unit,
    onAutoLockConfirm: (Int) -> Unit,
    onExport: () -> Unit,
    onRestore: () -> Unit,
    onPickFolder: () -> Unit,
    onAutoBackupChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tab 0 is the default. The index survives recomposition but resets whenever this composable
    // leaves the composition.
    val tab = remember { mutableStateOf(0) }
    // Seeded from autoLockMinutes only on first composition, so a later change to that parameter
    // does not reset the pending choice. Switching tabs keeps the choice because it lives here
    // rather than in AutoLockTab.
    val selected = remember { mutableStateOf(autoLockMinutes) }
    val showPrivacy = remember { mutableStateOf(false) }
    // Caps the card at 88% of the screen height in dp. For example, an 800dp screen gives a 704dp
    // cap, so the scrolling middle section takes the overflow instead of the dialog growing past
    // the screen.
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.88f).dp
    // Taps outside do not close the dialog, but a back press still reaches onDismiss.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false)) {
        SettingsDialogContent(
            tab = tab,
            selected = selected,
            statusMessage = settingsMessage,
            showPrivacy = showPrivacy,
            autoBackupTreeUri = autoBackupTree,
            maxHeight = maxHeight,
            onExport = onExport,
            onRestore = onRestore,
            onPickFolder = onPickFolder,
            onAutoBackupChange = onAutoBackupChange,
            onDismiss = onDismiss,
            onAutoLockConfirm = onAutoLockConfirm,
            onInteraction = onInteraction,
        )
    }
    // Composed after the settings dialog, so it stacks on top of it. Closing it only clears the
    // flag and leaves the settings dialog open.
    if (showPrivacy.value) {
        PrivacyPolicyDialog(onInteraction = onInteraction, onDismiss = { showPrivacy.value = false })
    }
}

/**
 * Takes the state holders rather than plain values so it can write the tab, the pending minutes
 * and the privacy flag back into SettingsDialog's state.
 */
@Composable
private fun SettingsDialogContent(
    tab: MutableState<Int>,
    selected: MutableState<Int>,
    statusMessage: String?,
    showPrivacy: MutableState<Boolean>,
    autoBackupTreeUri: Uri?,
    maxHeight: Dp,
    onExport: () -> Unit,
    onRestore: () -> Unit,
    onPickFolder: () -> Unit,
    onAutoBackupChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onAutoLockConfirm: (Int) -> Unit,
    onInteraction: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .dialogInteraction(onInteraction),
        shape = RoundedCornerShape(18.dp)
    ) {
        // The height cap covers the whole column, including the title, the tabs and the footer.
        Column(
            modifier = Modifier.heightIn(max = maxHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "设置",
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 10.dp),
                style = MaterialTheme.typography.titleMedium
            )
            SettingsTabs(
                selected = tab.value,
                onChange = { tab.value = it }
            )
            // weight(1f, false) lets this section shrink to fit under maxHeight without forcing it
            // to fill the space. Short tabs keep the card compact, while long ones scroll and the
            // footer stays visible.
            Column(
                modifier = Modifier
                    .weight(1f, false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The status message is shown only on the backup tab. It stays in the parameter
                // while another tab is open and reappears when tab 1 is selected again.
                if (tab.value == 1 && statusMessage != null) {
                    SettingsStatus(statusMessage)
                }
                // Any index other than 1 or 2 falls back to the auto-lock tab.
                when (tab.value) {
                    1 -> BackupTab(
                        autoBackupTreeUri = autoBackupTreeUri,
                        onExport = onExport,
                        onRestore = onRestore,
                        onPickFolder = onPickFolder,
                        onAutoBackupChange = onAutoBackupChange
                    )
                    2 -> AboutTab(onPrivacyClick = { showPrivacy.value = true })
                    else -> AutoLockTab(selected.value, onSelect = { selected.value = it })
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the auto-lock tab commits anything: its confirm button passes the pending
                // minutes to onAutoLockConfirm. Cancel and close just call onDismiss, so a choice
                // that is made and then left through another tab's close button is never sent.
                if (tab.value == 0) {
                    AppOutlinedButton(onClick = onDismiss) { Text("取消") }
                    AppButton(onClick = { onAutoLockConfirm(selected.value) }) { Text("确定") }
                } else {
                    AppOutlinedButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
    }
}

/** 选项卡：0 自动锁定、1 备份、2 关于。 */
@Composable
private fun SettingsTabs(selected: Int, onChange: (Int) -> Unit) {
    TabRow(selectedTabIndex = selected) {
        // The list order fixes which index each title reports through onChange. The highlighted
        // tab comes from the caller's value and is not kept here.
        listOf("自动锁定", "备份", "关于").forEachIndexed { index, title ->
            Tab(selected = selected == index, onClick = { onChange(index) }, text = { Text(title) })
        }
    }
}

/** 备份操作的结果，显示在备份选项卡顶部。 */
@Composable
private fun SettingsStatus(message: String) {
    Text(
        text = message,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shows one radio row for each value in AutoLockPolicy.CHOICES and marks the row equal to
 * selected. If selected matches no choice, no row is marked.
 */
@Composable
private fun AutoLockTab(selected: Int, onSelect: (Int) -> Unit) {
    Text(
        text = "无操作多久后自动锁定",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(4.dp))
    AutoLockPolicy.CHOICES.forEach { minutes ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = selected == minutes, onClick = { onSelect(minutes) }, role = Role.RadioButton)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null, so clicks are handled once by the row's selectable modifier, which
            // also carries the radio-button role.
            RadioButton(selected = selected == minutes, onClick = null)
            Spacer(Modifier.width(10.dp))
            Text(AutoLockPolicy.label(minutes))
        }
    }
}

@Composable
private fun BackupTab(
    autoBackupTreeUri: Uri?,
    onExport: () -> Unit,
    onRestore: () -> Unit,
    onPickFolder: () -> Unit,
    onAutoBackupChange: (Boolean) -> Unit,
) {
    Text(
        text = "备份文件与密码库同样加密，恢复后用备份时的主密码解锁。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppOutlinedButton(onClick = onExport) { Text("导出备份") }
        AppOutlinedButton(onClick = onRestore) { Text("导入备份") }
    }
    Spacer(Modifier.height(16.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("自动备份", style = MaterialTheme.typography.bodyLarge)
            Text(
                text = "每次修改后在所选文件夹保存一份加密快照",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The switch reflects whether a folder is set rather than a separate flag. Toggling only
        // reports the requested state, and the switch flips only after the caller changes
        // autoBackupTree.
        Switch(checked = autoBackupTreeUri != null, onCheckedChange = onAutoBackupChange)
    }
    if (autoBackupTreeUri != null) {
        Spacer(Modifier.height(8.dp))
        // Falls back to the whole URI when it has no last path segment.
        Text(
            // 目录 URI 的最后一段就是系统给的文件夹名，如 primary:Download。
            text = "文件夹：${autoBackupTreeUri.lastPathSegment ?: autoBackupTreeUri}",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        AppOutlinedButton(onClick = onPickFolder) { Text("更换文件夹") }
    }
}

@Composable
private fun AboutTab(onPrivacyClick: () -> Unit) {
    // remember runs coreVersion once while this tab stays composed; leaving the tab and coming
    // back calls it again.
    val version = remember { coreVersion() }
    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(8.dp))
    Text("核心版本：$version", style = MaterialTheme.typography.bodyMedium)
    Text("联系邮箱：${stringResource(R.string.contact_email)}", style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(12.dp))
    AppOutlinedButton(onClick = onPrivacyClick) { Text("隐私政策") }
}

/** 隐私政策全文（res/raw/privacy_policy），可滚动。 */
@Composable
private fun PrivacyPolicyDialog(onInteraction: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Reads the whole raw resource as text once each time the dialog enters composition. use
    // closes the reader even if the read throws.
    val policy = remember {
        context.resources.openRawResource(R.raw.privacy_policy).bufferedReader().use { it.readText() }
    }
    // As with the settings dialog, taps outside are ignored. Both the button and a back press go
    // through onDismiss, which the caller uses to clear showPrivacy.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { AppButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("隐私政策") },
        text = {
            Text(
                text = policy,
                modifier = Modifier.dialogInteraction(onInteraction).verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}
