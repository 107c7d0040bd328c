package cn.tallano.safevault.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Body of the settings dialog: title, tab strip, a scrollable tab body and a footer whose buttons
 * depend on the tab. Tab, pending auto-lock choice and privacy flag are owned by the caller.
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
            Column(
                modifier = Modifier
                    .weight(1f, false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The status message belongs to backup actions, so it shows only on tab 1, above
                // its controls.
                if (tab.value == 1 && statusMessage != null) {
                    SettingsStatus(statusMessage)
                }
                // Tab 1 is backup and 2 is about; 0 and any other value fall to the auto-lock tab.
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
                // On tab 0 the choice only changes selected; onAutoLockConfirm receives it on 确定,
                // and 取消 dismisses without applying it. Other tabs act right away, so they get a
                // single close button.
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
