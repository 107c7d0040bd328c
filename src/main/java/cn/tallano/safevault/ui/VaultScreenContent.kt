/*
 * Renders the vault screen body: a three-tab row, a search field, and either a centred empty
 * message or a lazy list of entry rows. All state is hoisted, because each MutableState comes from
 * the caller and is delegated to a local variable, so writes to tab, query, detail and entries
 * land in state the caller owns. The list shown is `filtered`, which the caller supplies. This
 * composable does not derive it from entries or query. Deleting a row runs in the passed scope:
 * remove from the vault, drop from entries, optionally auto-back up, then show a snackbar.
 */
package cn.tallano.safevault.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uniffi.vault_ffi.EntryData
import uniffi.vault_ffi.VaultHandle

@Composable
fun VaultScreenContent(paddingValues: PaddingValues, filtered: List<EntryData>, scope: CoroutineScope, vault: VaultHandle, context: Context, tabState: MutableState<Int>, entriesState: MutableState<List<EntryData>>, favCount: Int, queryState: MutableState<String>, lastInteractionState: MutableLongState, emptyText: String, detailState: MutableState<EntryData?>, autoBackupTreeState: MutableState<Uri?>, snackbar: SnackbarHostState) {
    // Assigning through these `by` delegates writes straight into the caller's state objects.
    var tab by tabState
    var entries by entriesState
    var query by queryState
    var lastInteraction by lastInteractionState
    var detail by detailState
    // Only read here, as the switch for whether a delete triggers an automatic backup.
    val autoBackupTree by autoBackupTreeState
    Column(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        verticalArrangement = Arrangement.Top,
    ) {
        TabRow(selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.background) {
            // Indices 0, 1 and 2 map to all, favourites and tag library. The first label counts
            // `entries`, not `filtered`, so 12 entries with 3 matching the query still shows (12).
            repeat(3) { i ->
                Tab(
                    selected = tab == i,
                    onClick = { tab = i },
                    text = { Text(when (i) { 0 -> "全部 (${entries.size})"; 1 -> "收藏 ($favCount)"; else -> "标签库" }) },
                )
            }
        }
        // Each edit also stamps lastInteraction with the current wall-clock milliseconds.
        AppTextField(
            query,
            { query = it; lastInteraction = System.currentTimeMillis() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = "搜索标题、账号、网址、标签",
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing resets the query but leaves lastInteraction unchanged.
                    IconButton(onClick = { query = "" }) { Icon(Icons.Default.Clear, contentDescription = null) }
                }
            },
            singleLine = true,
        )
        // emptyText is shown for any empty `filtered`, whatever the caller's reason for it being
        // empty.
        if (filtered.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            LazyColumn(contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 96.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each row tied to its entry when a delete shifts later rows,
                // so ids must be unique within `filtered`.
                items(filtered, key = { it.id }) { e ->
                    EntryRow(e, onClick = { detail = e },
                        onDelete = {
                            scope.launch {
                                // The vault is updated before the list so the UI never drops a row
                                // the vault still holds.
                                vault.removeEntry(e.id)
                                entries = entries.filterNot { it.id == e.id }
                                // The message autoBackupNow returns is not read here, and the
                                // snackbar follows either way.
                                if (autoBackupTree != null) autoBackupNow(context, vault)
                                // showSnackbar suspends this launched coroutine until the snackbar
                                // is dismissed or times out.
                                snackbar.showSnackbar("条目已删除")
                            }
                        },
                    )
                }
            }
        }
    }
}
