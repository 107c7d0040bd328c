package cn.tallano.safevault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.tallano.safevault.data.AutoLockPolicy
import cn.tallano.safevault.data.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.vault_ffi.FfiException
import uniffi.vault_ffi.KdfProfile
import uniffi.vault_ffi.VaultHandle
import uniffi.vault_ffi.createVault
import uniffi.vault_ffi.openVault

/**
 * 应用根：未解锁时是 [UnlockScreen]，解锁后是 [VaultScreen]。
 *
 * 锁定即释放句柄（destroy），回到解锁界面并显示原因。「切后台立即」档位在 ON_STOP 时锁定，
 * 但系统选取器（导出、导入、选文件夹）打开期间不锁。
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vaultFile = remember { Backup.vaultFile(context) }
    var vault by remember { mutableStateOf<VaultHandle?>(null) }
    var hasVault by remember { mutableStateOf(vaultFile.exists()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var autoLockMinutes by remember { mutableIntStateOf(AutoLockPolicy.read(context)) }
    var pickerInFlight by remember { mutableStateOf(false) }

    fun lock(message: String) {
        vault?.destroy()
        vault = null
        pickerInFlight = false
        error = null
        notice = message
        // 恢复备份会换掉文件，重新看一眼它在不在。
        hasVault = vaultFile.exists()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && vault != null &&
                autoLockMinutes == AutoLockPolicy.IMMEDIATE && !pickerInFlight
            ) {
                lock("已锁定：应用切到了后台")
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val current = vault
    if (current != null) {
        VaultScreen(
            vault = current,
            autoLockMinutes = autoLockMinutes,
            onAutoLockChange = {
                AutoLockPolicy.write(context, it)
                autoLockMinutes = it
            },
            onPickerInFlightChange = { pickerInFlight = it },
            onLock = { lock(it) },
        )
    } else {
        UnlockScreen(
            hasVault = hasVault,
            busy = busy,
            error = error,
            notice = notice,
            onSubmit = { password, create ->
                busy = true
                error = null
                scope.launch {
                    // Argon2id 要算半秒以上，放到 IO 线程，界面保持可响应。
                    val result = withContext(Dispatchers.IO) {
                        runCatching {
                            if (create) createVault(vaultFile.path, password, KdfProfile.MOBILE)
                            else openVault(vaultFile.path, password)
                        }
                    }
                    busy = false
                    result
                        .onSuccess {
                            vault = it
                            hasVault = true
                            notice = null
                        }
                        .onFailure { error = openError(it) }
                }
            },
        )
    }
}

/** 创建/打开失败的简短中文说明。 */
private fun openError(e: Throwable): String = when (e) {
    is FfiException.BadPassword -> "主密码错误"
    is FfiException.NotAVault -> "这不是密匣的密码库文件"
    is FfiException.Corrupt -> "密码库文件已损坏：${e.why}"
    is FfiException.Unsupported -> "不支持的密码库版本：${e.why}"
    is FfiException.InvalidInput -> "输入无效：${e.why}"
    is FfiException.Io -> "读写密码库文件失败：${e.why}"
    is FfiException.Crypto -> "加解密出错：${e.why}"
    else -> "出错了：${e.message ?: e.javaClass.simpleName}"
}
