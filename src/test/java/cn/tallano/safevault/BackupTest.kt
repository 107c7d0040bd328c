/*
 * UI tests for the backup features: exporting an encrypted copy, restoring one, refusing a file
 * that is not a vault, and the snapshot folder that follows each change. Before each test a
 * LocalTreeProvider rooted in a fresh temporary folder is registered. The system pickers the app
 * opens are then answered with document or tree URIs that lead to real files the test can inspect.
 * Results are checked on screen, by waiting for the app's status texts, and on disk, by opening
 * the written file with the vault core's openVault and a password.
 */
package cn.tallano.safevault

import android.Manifest
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.tallano.safevault.TestApp.addEntry
import cn.tallano.safevault.TestApp.answerPicker
import cn.tallano.safevault.TestApp.createVault
import cn.tallano.safevault.TestApp.openSettings
import cn.tallano.safevault.TestApp.submitUnlock
import cn.tallano.safevault.TestApp.waitForText
import cn.tallano.safevault.data.Backup
import cn.tallano.safevault.stubs.LocalTreeProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import uniffi.vault_ffi.EntryData
import uniffi.vault_ffi.KdfProfile
import uniffi.vault_ffi.Kind
import uniffi.vault_ffi.createVault
import uniffi.vault_ffi.openVault

@RunWith(AndroidJUnit4::class)
class BackupTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var folder: File

    @Before
    fun provider() {
        // A new folder for each test, because the TemporaryFolder rule is per test, so an export
        // or snapshot from one test never shows up in another.
        folder = tmp.newFolder("picked")
        // Points the provider's static root at this test's folder, so the files the app writes
        // through it land where the assertions read them.
        LocalTreeProvider.root = folder
        // Registers the provider under its authority with MANAGE_DOCUMENTS for both reading and
        // writing, and allows URI permission grants so the app can use the tree or document it is
        // handed.
        val info = ProviderInfo().apply {
            authority = LocalTreeProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(LocalTreeProvider::class.java).create(info)
    }

    /** A document in the picked folder, as CreateDocument / OpenDocument answer. */
    private fun document(name: String): Uri =
        DocumentsContract.buildDocumentUri(LocalTreeProvider.AUTHORITY, "root/$name")

    /**
     * Reads a file without going through the app: opens it with the given password, collects the
     * entry titles in the core's order and closes the handle through use. The core's error
     * propagates if the file is not a vault or the password is wrong.
     */
    private fun titlesIn(file: File, password: String = TestApp.PASSWORD): List<String> =
        openVault(file.path, password).use { v -> v.entries().map { it.title } }

    /**
     * Switching on opens a folder picker, which is answered with the provider's tree before the
     * confirmation text is awaited. The off path answers no picker. Either way the sheet is closed
     * with 关闭.
     */
    private fun turnAutoBackup(on: Boolean) {
        rule.openSettings()
        rule.onNodeWithText("备份").performClick()
        rule.onNode(isToggleable()).performClick()
        if (on) {
            rule.answerPicker(LocalTreeProvider.treeUri())
            rule.waitForText("自动备份已开启")
        }
        rule.onNodeWithText("关闭").performClick()
    }

    @Test
    fun exportWritesABackupThatOpensWithThePassword() {
        rule.createVault()
        rule.addEntry("网银")
        // The file is made first, as a real CreateDocument would leave it, so the provider has a
        // document to write into.
        File(folder, "export.svlt").createNewFile()
        rule.openSettings()
        rule.onNodeWithText("备份").performClick()
        rule.onNodeWithText("导出备份").performClick()
        rule.answerPicker(document("export.svlt"))
        rule.waitForText("已导出加密备份")
        // The export is checked by opening it with the vault's own password, not by comparing
        // bytes.
        assertEquals(listOf("网银"), titlesIn(File(folder, "export.svlt")))
    }

    @Test
    fun restoreLocksAndTheBackupsPasswordOpensItsEntries() {
        val backupPassword = "Other-Orchard-Kettle-77"
        // The backup is built directly through the core under a different password, so the test
        // can tell which library is open after the restore.
        createVault(File(folder, "backup.svlt").path, backupPassword, KdfProfile.MOBILE).use {
            it.addEntry(
                EntryData("b1", Kind.WEBSITE, "备份里的条目", emptyList(), emptyList(), null, "old", "pw",
                    null, emptyList(), 1L, 1L, null, false),
            )
        }
        rule.createVault()
        rule.addEntry("当前条目")
        rule.openSettings()
        rule.onNodeWithText("备份").performClick()
        rule.onNodeWithText("导入备份").performClick()
        rule.answerPicker(document("backup.svlt"))
        rule.onNodeWithText("导入").performClick()
        rule.waitForText("已恢复备份，请用该备份的主密码解锁")

        // After the restore the app is locked. Only the backup's password is entered, and the
        // missing current entry shows the library was replaced rather than merged.
        rule.submitUnlock(backupPassword)
        rule.waitForText("备份里的条目")
        rule.onNodeWithText("当前条目").assertDoesNotExist()
    }

    @Test
    fun aFileThatIsNotABackupIsRefusedAndTheVaultStays() {
        File(folder, "notes.txt").writeText("not a vault at all")
        rule.createVault()
        rule.addEntry("保留")
        val vaultFile = Backup.vaultFile(rule.activity)
        // Raw bytes before the attempt, so the later check catches any rewrite, not only lost
        // entries.
        val before = vaultFile.readBytes()
        rule.openSettings()
        rule.onNodeWithText("备份").performClick()
        rule.onNodeWithText("导入备份").performClick()
        rule.answerPicker(document("notes.txt"))
        rule.onNodeWithText("导入").performClick()
        rule.waitForText("所选文件不是密匣备份，当前密码库未改动")
        assertArrayEquals(before, vaultFile.readBytes())
        assertEquals(listOf("保留"), titlesIn(vaultFile))
    }

    @Test
    fun aChosenFolderGetsASnapshotAfterEachChangeUntilSwitchedOff() {
        rule.createVault()
        turnAutoBackup(on = true)
        rule.addEntry("第一条")
        val snapshot = File(folder, "密匣-自动备份.svlt")
        // The snapshot is written after the change, off the UI thread, so this polls until the
        // file exists and already lists the new entry. runCatching turns a file that does not open
        // yet into false, so polling goes on.
        rule.waitUntil(20_000) { snapshot.isFile && runCatching { "第一条" in titlesIn(snapshot) }.getOrDefault(false) }

        turnAutoBackup(on = false)
        // Switching off also clears the stored tree.
        assertNull(Backup.autoBackupTree(rule.activity))
        // The old snapshot is removed so that a file existing after the next change could only
        // come from a backup that still ran.
        snapshot.delete()
        rule.addEntry("第二条")
        assertFalse(snapshot.exists())
    }

    @Test
    fun aFolderThatCannotBeWrittenTurnsAutoBackupOff() {
        // Chosen earlier, since gone: entering the vault tries the backup and gives it up.
        Backup.setAutoBackupTree(rule.activity, LocalTreeProvider.treeUri())
        // The stored tree now points at a folder that no longer exists.
        folder.deleteRecursively()
        rule.createVault()
        rule.waitForText("自动备份文件夹无法写入，自动备份已关闭")
        // The failed write cleared the stored tree, not only showed the message.
        assertNull(Backup.autoBackupTree(rule.activity))
    }
}
