/*
 * Draws the unlocked vault's main screen in Jetpack Compose and sends every change to the vault
 * through one serialized write path. VaultScreen keeps the entry list, search text, tab and dialog
 * flags as Compose state. It loads entries once on entry, then filters and sorts them on each
 * recomposition, and shows the detail, editor, delete, settings and restore dialogs whenever their
 * flags are set. Favorite toggles, saves and deletes all go through mutate, which takes writeLock,
 * writes and reloads off the main thread, then publishes the new list and calls autoBackupNow. A
 * last-interaction timestamp, refreshed by touches, dialogs and returning to the foreground,
 * drives the inactivity lock that calls onLock.
 */
package cn.tallano.safevault.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.tallano.safevault.data.AutoLockPolicy
import cn.tallano.safevault.data.Backup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import uniffi.vault_ffi.EntryData
import uniffi.vault_ffi.Kind
import uniffi.vault_ffi.VaultHandle

/**
 * TabRow receives tab directly as selectedTabIndex, so these values must match the order in which
 * the two Tab items are declared: All first, Favorites second.
 */
private const val TAB_ALL = 0
private const val TAB_FAVORITE = 1

/**
 * 解锁后的主界面：条目列表 + 搜索 + 新建/编辑/删除，顶部锁定与设置。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaultScreen(
    vault: VaultHandle,
    autoLockMinutes: Int,
    onAutoLockChange: (Int) -> Unit,
    onPickerInFlightChange: (Boolean) -> Unit,
    onLock: (message: String) -> Unit,
) {
    // context is handed to every Backup call and is captured by the coroutines that mutate and
    // autoBackupNow launch.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Only the first reload and each successful mutate replace this list, and they always replace
    // it whole. Filtering and sorting build new lists and never modify it.
    var entries by remember { mutableStateOf<List<EntryData>>(emptyList()) }
    // Kept exactly as typed. Trimming happens only where the query is tested, in the filter and in
    // matches.
    var query by remember { mutableStateOf("") }
    // 当前选项卡（全部 / 收藏），与搜索词一起筛选列表。
    var tab by remember { mutableStateOf(TAB_ALL) }
    // 选中查看的条目（非 null 时弹出详情弹窗）。
    var selected by remember { mutableStateOf<EntryData?>(null) }
    // null = 新建；非 null = 编辑
    var editing by remember { mutableStateOf<EntryData?>(null) }
    // Together with editing, this flag picks the editor mode. The 新建 button clears editing before
    // showing the editor, and the detail dialog's edit action sets editing to the shown entry.
    var showEditor by remember { mutableStateOf(false) }
    // Holds the entry awaiting confirmation. The confirm dialog below is on screen exactly while
    // this is non-null.
    var pendingDelete by remember { mutableStateOf<EntryData?>(null) }
    // Feedback text passed to SettingsDialog. The effect keyed on it clears any non-null value 4
    // seconds later.
    var settingsMessage by remember { mutableStateOf<String?>(null) }
    // rememberSaveable：旋转 / 进程回收后仍保留打开态。
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Holds the picked backup file until the user confirms. Picking a file alone never restores
    // anything.
    var pendingRestore by remember { mutableStateOf<Uri?>(null) }
    // 自动备份目录（持久化 URI，null = 未开启）。
    var autoBackupTree by remember { mutableStateOf(Backup.autoBackupTree(context)) }

    // 无操作超时自动锁定：回到前台（ON_START）与任意触摸都会刷新最后操作时间。
    val lastInteraction = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Remembered once, so the dialogs get the same lambda instance on every recomposition. It
    // writes the same timestamp that the touch handler and the tab clicks write.
    val markInteraction: () -> Unit = remember { { lastInteraction.longValue = System.currentTimeMillis() } }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, the observer is removed from the old
    // lifecycle before it is added to the new one.
    DisposableEffect(lifecycleOwner) {
        // On ON_START the inactivity window starts fresh, so the countdown restarts from the
        // moment the screen returns to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) lastInteraction.longValue = System.currentTimeMillis()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keyed on autoLockMinutes, so changing the setting cancels the running loop and starts one
    // with the new timeout; zero or a negative value disables locking. The loop checks only every
    // 15 s, so the lock can fire up to 15 s late. Example: 5 minutes gives timeoutMs = 300000, and
    // after a last touch at t the lock fires at the first check at or after t + 300000 ms.
    LaunchedEffect(autoLockMinutes) {
        if (autoLockMinutes <= 0) return@LaunchedEffect
        // The 60_000L literal makes the multiplication Long, so large minute values cannot
        // overflow Int arithmetic.
        val timeoutMs = autoLockMinutes * 60_000L
        while (true) {
            delay(15_000)
            if (System.currentTimeMillis() - lastInteraction.longValue >= timeoutMs) {
                onLock("已自动锁定：无操作超过 ${AutoLockPolicy.label(autoLockMinutes)}")
                // Leaving the loop means onLock is called at most once per run of this effect.
                break
            }
        }
    }
    // Runs once per entry into composition. reload suspends until the list is loaded;
    // autoBackupNow then only launches its own coroutine and returns at once.
    LaunchedEffect(Unit) {
        entries = reload(vault)
        // 首次进入后补一次自动备份。
        autoBackupNow(scope, autoBackupTree, snackbar, context, vault) { autoBackupTree = it }
    }
    // A new message restarts the 4 s countdown, and a null message does nothing. Example: a
    // message set at 0 s and another at 2 s leaves the second one visible until 6 s.
    LaunchedEffect(settingsMessage) {
        settingsMessage?.let {
            delay(4000)
            settingsMessage = null
        }
    }

    // The launcher's input is the suggested file name; the MIME type is fixed here. Every picker
    // callback first reports the picker as closed, so the in-flight flag is cleared even when the
    // user cancels and uri is null.
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            onPickerInFlightChange(false)
            if (uri != null) {
                scope.launch {
                    // exportTo runs on IO, and the String it returns becomes the settings message
                    // as is.
                    settingsMessage = withContext(Dispatchers.IO) { Backup.exportTo(context, vault, uri) }
                }
            }
        }
    // The picked file is only staged in pendingRestore; the restore waits for the confirm dialog.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onPickerInFlightChange(false)
        if (uri != null) pendingRestore = uri
    }
    val autoBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        onPickerInFlightChange(false)
        if (uri != null) {
            // The folder is stored through Backup first and then mirrored in local state, so
            // autoBackupTree matches the stored setting.
            Backup.setAutoBackupTree(context, uri)
            autoBackupTree = uri
            settingsMessage = "自动备份已开启"
        }
    }

    // Counted over all entries, so the number ignores both the tab and the search text.
    val favoriteCount = entries.count { it.favorite }
    // 先按选项卡取基准（全部 / 仅收藏），再叠加搜索，最后按最近更新排序。
    val base = if (tab == TAB_FAVORITE) entries.filter { it.favorite } else entries
    // Filtering happens in three steps: the tab's base list, then the query, then newest updatedAt
    // first. A blank query keeps every base entry. Example: on the Favorites tab with A (favorite,
    // updatedAt 5), B (not favorite) and C (favorite, updatedAt 9) and an empty query, the list is
    // [C, A].
    val filtered = base.filter { query.trim().isEmpty() || it.matches(query) }.sortedByDescending { it.updatedAt }
    // 空状态提示区分“无结果”与“尚无条目”
    val emptyText =
        when {
            // The base list is non-empty but the filtered list is empty, so the search hid
            // everything. Otherwise the tab itself has nothing to show.
            base.isNotEmpty() -> "没有匹配的条目"
            tab == TAB_FAVORITE -> "还没有收藏的条目，点条目右侧的星标即可收藏"
            else -> "还没有条目，点右下角「+」新建"
        }

    Scaffold(
        // 任意触摸都刷新最后操作时间（Initial 阶段，不消费事件）。
        modifier = Modifier.fillMaxSize().pointerInput(Unit) {
            // Only the first down of each gesture updates the time. awaitEachGesture then waits
            // until all pointers are up, so a long drag counts once, at its start.
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                lastInteraction.longValue = System.currentTimeMillis()
            }
        },
        topBar = {
            TopAppBar(
                title = { Text("safevault") },
                actions = {
                    IconButton(onClick = { onLock("已锁定") }) { Icon(Icons.Filled.Lock, contentDescription = "锁定") }
                    IconButton(onClick = { showSettings = true }) {
                        Icon(Icons.Filled.Settings, contentDescription = "设置")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("新建") },
                // This overload hides the text from semantics, so the icon names the button.
                icon = { Icon(Icons.Filled.Add, contentDescription = "新建") },
                onClick = {
                    editing = null
                    showEditor = true
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // There is no label or placeholder. Each keystroke replaces query, and the list is
            // filtered again on the next recomposition.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            )
            // 全部 / 收藏 选项卡
            TabRow(selectedTabIndex = tab) {
                // The tab clicks write the timestamp themselves, in addition to the Scaffold's
                // touch handler.
                Tab(
                    selected = tab == TAB_ALL,
                    onClick = { tab = TAB_ALL; lastInteraction.longValue = System.currentTimeMillis() },
                    text = { Text("全部") },
                )
                Tab(
                    selected = tab == TAB_FAVORITE,
                    onClick = { tab = TAB_FAVORITE; lastInteraction.longValue = System.currentTimeMillis() },
                    text = { Text("收藏") },
                )
            }
            // 收藏数统计（总收藏数，与当前筛选无关）
            Text(
                text = "$favoriteCount 个收藏",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp),
            )
            if (filtered.isEmpty()) {
                Text(
                    text = emptyText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    // The large bottom padding lets the last row scroll clear of the 新建 button.
                    contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying rows on id keeps each row's identity stable across the re-sort and
                    // the reload after every write.
                    items(filtered, key = { it.id }) { entry ->
                        EntryRow(
                            entry = entry,
                            onClick = { selected = entry },
                            onToggleFavorite = {
                                lastInteraction.longValue = System.currentTimeMillis()
                                // 切换收藏标志后整条写回。
                                mutate(
                                    scope,
                                    vault,
                                    { entries = it },
                                    { autoBackupTree },
                                    { autoBackupTree = it },
                                    snackbar,
                                    context,
                                ) {
                                    // Writes a copy of the entry captured at composition, with
                                    // only favorite flipped. The whole entry is upserted, so every
                                    // other field comes from that snapshot.
                                    it.upsertEntry(entry.copy(favorite = !entry.favorite))
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // 点条目打开详情弹窗。
    selected?.let { entry ->
        EntryDetailDialog(
            entry = entry,
            onInteraction = markInteraction,
            onDismiss = { selected = null },
            onEdit = {
                selected = null
                editing = entry
                showEditor = true
            },
            onDelete = {
                // 删除：先弹出确认，确认后才删除。
                selected = null
                pendingDelete = entry
            },
            onCopied = { label ->
                scope.launch { snackbar.showSnackbar("已复制$label") }
            },
        )
    }

    // 编辑器弹窗
    if (showEditor) {
        // The draft callback hides the editor before the write is queued, so the dialog is already
        // gone while mutate runs.
        EntryEditorDialog(
            // 新建时按当前选项卡决定默认是否收藏。
            editing,
            tab == TAB_FAVORITE,
            markInteraction,
            { showEditor = false },
            { draft ->
                showEditor = false
                mutate(scope, vault, { entries = it }, { autoBackupTree }, { autoBackupTree = it }, snackbar, context) {
                    // The same upsertEntry call serves both new and edited drafts.
                    it.upsertEntry(draft)
                }
            },
        )
    }

    // 删除二次确认（不可撤销）。
    pendingDelete?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                AppOutlinedButton(onClick = {
                    pendingDelete = null
                    mutate(scope, vault, { entries = it }, { autoBackupTree }, { autoBackupTree = it }, snackbar, context) {
                        // Deletes by the id of the entry captured when the confirm dialog opened.
                        it.removeEntry(entry.id)
                    }
                }) { Text("删除") }
            },
            dismissButton = {
                AppOutlinedButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
            title = { Text("删除该条目？") },
            text = {
                Column(modifier = Modifier.fillMaxWidth().dialogInteraction(markInteraction)) {
                    Text("删除后无法恢复，也无法通过「导入备份」找回此条目。")
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false),
        )
    }

    // 设置弹窗：锁定超时 / 导出、导入备份 / 自动备份。
    if (showSettings) {
        // The export, import and folder actions each clear the old message and mark a picker as in
        // flight before launching. The matching launcher callback clears the flag again.
        SettingsDialog(
            autoLockMinutes,
            autoBackupTree,
            settingsMessage,
            markInteraction,
            { minutes ->
                showSettings = false
                // The dialog is closed before the caller is told the new timeout; the timer effect
                // restarts once autoLockMinutes changes.
                onAutoLockChange(minutes)
            },
            {
                settingsMessage = null
                onPickerInFlightChange(true)
                // The suggested file name ends with a yyyyMMdd-HHmmss stamp from exportTimestamp.
                exportLauncher.launch("密匣-加密备份-${exportTimestamp()}.svlt")
            },
            {
                settingsMessage = null
                onPickerInFlightChange(true)
                importLauncher.launch(arrayOf("*/*"))
            },
            {
                settingsMessage = null
                onPickerInFlightChange(true)
                // downloadFolderStart can return null, in which case the picker gets no starting
                // location.
                autoBackupLauncher.launch(downloadFolderStart())
            },
            { enabled ->
                if (enabled) {
                    settingsMessage = null
                    onPickerInFlightChange(true)
                    autoBackupLauncher.launch(downloadFolderStart())
                } else {
                    // Turning the switch off needs no picker: the stored folder and the local
                    // state are both cleared at once.
                    Backup.setAutoBackupTree(context, null)
                    autoBackupTree = null
                    settingsMessage = null
                }
            },
            { showSettings = false },
        )
    }

    // 导入备份二次确认：即将以所选备份替换当前库。
    pendingRestore?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                AppButton(onClick = {
                    pendingRestore = null
                    scope.launch {
                        // restoreFrom runs on IO and returns null on success. Success locks the
                        // vault, because the restored data needs the backup's own master password;
                        // an error string goes to the settings message.
                        val err = withContext(Dispatchers.IO) { Backup.restoreFrom(context, uri) }
                        if (err == null) onLock("已恢复备份，请用该备份的主密码解锁") else settingsMessage = err
                    }
                }) { Text("导入") }
            },
            dismissButton = {
                AppOutlinedButton(onClick = { pendingRestore = null }) { Text("取消") }
            },
            title = { Text("导入备份？") },
            text = {
                Column(modifier = Modifier.fillMaxWidth().dialogInteraction(markInteraction)) {
                    Text("将用所选备份覆盖当前密码库，当前内容会被替换。恢复后需用该备份的主密码解锁。")
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false),
        )
    }
}

/** 在 Default 调度器上拉取全部条目。 */
private suspend fun reload(handle: VaultHandle): List<EntryData> = withContext(Dispatchers.Default) { handle.entries() }

/** 若已开启自动备份，写一份快照；失败时提示。 */
private fun autoBackupNow(
    scope: CoroutineScope,
    tree: Uri?,
    snackbar: SnackbarHostState,
    context: Context,
    handle: VaultHandle,
    onTree: (Uri?) -> Unit,
) {
    // With no backup folder set, nothing is launched.
    if (tree == null) return
    scope.launch {
        // writeAutoBackup runs on IO and returns null or an error text.
        val err = withContext(Dispatchers.IO) { Backup.writeAutoBackup(context, handle) }
        // An error is shown as a snackbar. Afterwards the stored folder is read back whatever the
        // result, so autoBackupTree mirrors what Backup now holds.
        if (err != null) snackbar.showSnackbar(err)
        // 重新读取配置，同步开关状态。
        onTree(Backup.autoBackupTree(context))
    }
}

/** Lets one write and its reload finish, its list included, before the next write starts. */
private val writeLock = Mutex()

/** 写操作统一入口：在 Default 上执行，成功刷新列表并自动备份，失败用 Snackbar 提示。 */
private fun mutate(
    scope: CoroutineScope,
    handle: VaultHandle,
    onEntries: (List<EntryData>) -> Unit,
    currentTree: () -> Uri?,
    onTree: (Uri?) -> Unit,
    snackbar: SnackbarHostState,
    context: Context,
    block: (VaultHandle) -> Unit,
) {
    // writeLock is a file-level Mutex, so writes from every VaultScreen share it, and a waiting
    // write acquires it in arrival order. Example: toggling a star and then confirming a delete
    // queues the delete until the toggle's reload has finished and its list is published.
    scope.launch {
        // The write and the reload run together, so an exception from either one lands in
        // onFailure. onSuccess and onFailure run back on the scope's dispatcher, where state and
        // the snackbar are updated. Writes take turns under writeLock, and the lock is released on
        // that dispatcher right before onSuccess, so an earlier reload never lands after a later one.
        writeLock.withLock {
            withContext(Dispatchers.Default) {
                // runCatching turns an exception from block or from the reload into a Result, so
                // the launched coroutine reports the failure instead of throwing it. An exception
                // without a message yields just "保存失败：".
                runCatching {
                    block(handle)
                    handle.entries()
                }
            }
        }.onSuccess {
            // Publishes the whole reloaded list, which already contains this write.
            onEntries(it)
            // currentTree is read only now, not when the write was queued, so a folder change made
            // while the write waited is still honoured.
            autoBackupNow(scope, currentTree(), snackbar, context, handle, onTree)
        }.onFailure { snackbar.showSnackbar("保存失败：${it.message ?: ""}") }
    }
}

/** The star shows only with onToggleFavorite, the delete icon only with onDelete. */
@Composable
internal fun EntryRow(
    entry: EntryData,
    onClick: () -> Unit,
    onToggleFavorite: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // The whole card is the click target for opening the entry.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 标题首字母头像
            Box(
                modifier =
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // Takes the title's first character, and a blank one becomes "?". Example: the
                // title "  Bank" gives " ", which is shown as "?".
                val initial = entry.title.take(1).ifBlank { "?" }
                Text(
                    text = initial,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.title.ifBlank { "（无标题）" },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shows the first non-blank of username and url, or nothing. Example: username ""
                // and url "a.com" gives "a.com".
                val sub = entry.username?.ifBlank { null } ?: entry.url?.ifBlank { null } ?: ""
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The weighted subtitle takes the free width, which keeps the kind label at
                    // the row's right edge.
                    Text(
                        text = entry.kind.label(),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
            }
            // 收藏星标：一键收藏/取消收藏
            if (onToggleFavorite != null) IconButton(onClick = onToggleFavorite) {
                // Both the icon and its description follow the current favorite flag, so the
                // description always names the action a tap performs.
                Icon(
                    imageVector = if (entry.favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = if (entry.favorite) "取消收藏" else "收藏",
                    tint =
                        if (entry.favorite) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                )
            }
            // VaultScreen passes no onDelete, so its rows show only the star.
            if (onDelete != null) IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "删除") }
        }
    }
}

/**
 * Locale.US keeps the digits ASCII on any device; the time is taken in the device's default time
 * zone.
 */
private fun exportTimestamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

/** 系统目录选取器的初始位置：主存储的 Download 目录。 */
private fun downloadFolderStart(): Uri? =
    runCatching {
        // Builds a document URI for the system external-storage provider; runCatching turns any
        // failure into null.
        DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download")
    }.getOrNull()

/**
 * 条目详情弹窗：禁止截屏（SecureOn），密码显示 15 秒后自动隐藏。
 */
@Composable
private fun EntryDetailDialog(
    entry: EntryData,
    onInteraction: () -> Unit,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopied: (String) -> Unit,
) {
    // Copies are placed on the clipboard as plain text with setText.
    val clipboard = LocalClipboardManager.current
    // This flag lives only as long as the dialog, so reopening an entry always starts with the
    // password hidden.
    var revealed by remember { mutableStateOf(false) }
    val hasSecret = entry.secret.isNotEmpty()
    // Keyed on revealed: showing the password starts a 15 s timer, hiding it by hand cancels the
    // timer, and showing it again restarts the full 15 s.
    LaunchedEffect(revealed) {
        if (revealed) {
            delay(15_000)
            revealed = false
        }
    }
    // Caps the content at 88% of the screen height, and anything taller scrolls. Example: an 800
    // dp screen allows 704 dp.
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.88f).dp
    // Tapping outside does not close the dialog; only back or 关闭 do.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false, securePolicy = SecureFlagPolicy.SecureOn),
    ) {
        // The Dialog is its own window, so the Scaffold's touch handler never sees taps here;
        // onInteraction is handed to dialogInteraction instead.
        Card(
            modifier = Modifier.fillMaxWidth().dialogInteraction(onInteraction),
            shape = RoundedCornerShape(18.dp),
        ) {
            Column(
                modifier = Modifier.heightIn(max = maxHeight).verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(entry.title.ifBlank { "（无标题）" }, style = MaterialTheme.typography.titleLarge)
                Text(
                    entry.kind.label(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.outline,
                )
                // Shown only when the value is non-null and not blank. Copy always takes the full
                // value, even when the display is cut at two lines.
                entry.username?.takeIf { it.isNotBlank() }?.let { username ->
                    DetailField("用户名", username) {
                        clipboard.setText(AnnotatedString(username))
                        onCopied("用户名")
                    }
                }
                entry.url?.takeIf { it.isNotBlank() }?.let { url ->
                    DetailField("网址", url) {
                        clipboard.setText(AnnotatedString(url))
                        onCopied("网址")
                    }
                }
                if (hasSecret) {
                    // The mask is always eight bullets, whatever the real length, and copy always
                    // takes the real secret, even while it is masked.
                    DetailField("密码", if (revealed) entry.secret else "••••••••") {
                        clipboard.setText(AnnotatedString(entry.secret))
                        onCopied("密码")
                    }
                    AppOutlinedButton(onClick = { revealed = !revealed }) { Text(if (revealed) "隐藏" else "显示") }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    // In VaultScreen both the delete and the edit callbacks close this dialog
                    // first.
                    AppOutlinedButton(onClick = onDelete) { Text("删除") }
                    AppOutlinedButton(onClick = onEdit) { Text("编辑") }
                    AppButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
    }
}

/**
 * Shows one labelled value above a copy button. Its onClick does the copying, so the caller
 * decides what reaches the clipboard.
 */
@Composable
private fun DetailField(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Long values are cut at two lines with an ellipsis; only the display is shortened.
            Text(value, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        AppOutlinedButton(onClick = onClick) { Text("复制") }
    }
}

/**
 * The when must cover every Kind, so a newly added Kind will not compile until it gets a label
 * here.
 */
fun Kind.label(): String =
    when (this) {
        Kind.WEBSITE -> "网站"
        Kind.DOCUMENT -> "文档"
        Kind.APPLICATION -> "应用"
        Kind.OTHER -> "其他"
        Kind.TOTP -> "验证码"
        Kind.CUSTOM -> "自定义"
    }

/** 搜索：标题 / 用户名 / URL / 标签，忽略大小写。 */
private fun EntryData.matches(query: String): Boolean {
    // The query is trimmed and compared case-insensitively, and a blank query matches everything.
    // A null username or url never matches, and a single matching tag is enough. Example: " Bank "
    // matches the title "my bank".
    val q = query.trim()
    if (q.isEmpty()) return true
    return title.contains(q, ignoreCase = true) ||
        (username?.contains(q, ignoreCase = true) == true) ||
        (url?.contains(q, ignoreCase = true) == true) ||
        tags.any { it.contains(q, ignoreCase = true) }
}
