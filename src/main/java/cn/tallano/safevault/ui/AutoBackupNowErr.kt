package cn.tallano.safevault.ui

import android.content.Context
import cn.tallano.safevault.data.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.vault_ffi.VaultHandle

/**
 * 执行一次自动备份（返回错误消息或 null）。
 */
suspend fun autoBackupNow(context: Context, vault: VaultHandle): String? = withContext(Dispatchers.IO) { Backup.writeAutoBackup(context, vault) }
