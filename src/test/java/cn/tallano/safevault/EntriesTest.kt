/*
 * UI tests of the entry list and editor, plus direct checks of the helpers behind the editor:
 * otpauth import and buildEntry. Each UI test starts on the create screen, creates a vault through
 * TestApp and then uses the screens as a user would. The local helpers add, field, tap and reveal
 * wrap the repeated editor steps. clipboardText and dialogTexts read what the app put on the
 * clipboard or in dialog windows. Timing checks move rule.mainClock for the password reveal, and
 * waitUntil covers work the core does off the main thread.
 */
package cn.tallano.safevault

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.tallano.safevault.TestApp.createVault
import cn.tallano.safevault.TestApp.submitUnlock
import cn.tallano.safevault.TestApp.waitForText
import cn.tallano.safevault.ui.TotpImport
import cn.tallano.safevault.ui.buildEntry
import cn.tallano.safevault.ui.importTotpFromReferences
import cn.tallano.safevault.ui.looksLikeOtpAuth
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uniffi.vault_ffi.EntryData
import uniffi.vault_ffi.FieldData
import uniffi.vault_ffi.Kind

@RunWith(AndroidJUnit4::class)
class EntriesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * hasSetTextAction limits the match to editable fields, so a row or heading with the same text
     * is never taken.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** Taps a button in a dialog, scrolled into view first: the dialogs scroll on a small screen. */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** 新建 → the given fields → 保存; waits until the row shows. */
    private fun add(title: String, username: String = "user@example.com", url: String = "", tags: String = "", secret: String = "") {
        rule.onNodeWithContentDescription("新建").performClick()
        field("标题").performTextInput(title)
        // Empty arguments are skipped rather than typed, which leaves the field blank.
        if (username.isNotEmpty()) field("用户名").performTextInput(username)
        if (url.isNotEmpty()) field("网址").performTextInput(url)
        if (tags.isNotEmpty()) field("标签（空格或逗号分隔）").performTextInput(tags)
        if (secret.isNotEmpty()) field("密码").performTextInput(secret)
        tap("保存")
        // The editor's heading being gone proves the dialog closed, so the title found next is the
        // row, not the editor's own field.
        rule.onNodeWithText("新建条目").assertDoesNotExist()
        rule.waitForText(title)
    }

    /** Row → detail → 显示: the secret is then on screen. */
    private fun reveal(title: String) {
        rule.onNodeWithText(title).performClick()
        tap("显示")
    }

    /**
     * Text of the first clipboard item, or null when nothing has been copied.
     */
    private fun clipboardText() =
        rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    /** The texts shown inside dialog windows. */
    private fun dialogTexts() = rule.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    @Test
    fun addNeedsATitleAndInTheFavouritesTabStartsAsAFavourite() {
        rule.createVault()
        // In the 收藏 tab a new entry starts as a favourite, which the count and the 取消收藏 star below
        // confirm.
        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithContentDescription("新建").performClick()
        field("用户名").performTextInput("ann")
        // 保存 stays disabled while the title is empty, even with a username typed.
        rule.onNodeWithText("保存").assertIsNotEnabled()
        field("标题").performTextInput("网银")
        rule.onNodeWithText("保存").assertIsEnabled()
        tap("保存")
        rule.waitForText("网银")
        rule.onNodeWithText("1 个收藏").assertExists()
        rule.onNodeWithContentDescription("取消收藏").assertExists()
    }

    @Test
    fun aChangeThatCannotBeWrittenShowsSaveFailedAndAddsNothing() {
        rule.createVault()
        // The vault's folder is gone, so the core cannot write the change.
        rule.activity.filesDir.deleteRecursively()
        rule.onNodeWithContentDescription("新建").performClick()
        field("标题").performTextInput("GitHub")
        field("用户名").performTextInput("alice")
        tap("保存")
        // The failure text may be part of a longer message, so it is matched as a substring.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("保存失败", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The empty-list hint shows the failed save left nothing in the list.
        rule.onNodeWithText("还没有条目，点右下角「+」新建").assertExists()
    }

    @Test
    fun editFillsTheEditorAndSavesTheChange() {
        rule.createVault()
        add("邮箱", username = "old@example.com")
        rule.onNodeWithText("邮箱").performClick()
        tap("编辑")
        rule.onNodeWithText("编辑条目").assertExists()
        // The editor opens filled with the stored username. assert checks that before the value is
        // replaced.
        field("用户名").assert(hasText("old@example.com")).performTextReplacement("new@example.com")
        tap("保存")
        rule.waitForText("new@example.com")
        rule.onNodeWithText("old@example.com").assertDoesNotExist()
        // Exactly one node with the title: the edit replaced the entry rather than adding a second
        // one.
        rule.onAllNodesWithText("邮箱").fetchSemanticsNodes().let { assertEquals(1, it.size) }
    }

    @Test
    fun deleteAsksFirstThenRemovesTheEntry() {
        rule.createVault()
        add("旧账号")
        rule.onNodeWithText("旧账号").performClick()
        tap("删除")
        // The confirmation is showing while the entry still exists. Only the next tap removes it.
        rule.onNodeWithText("删除该条目？").assertExists()
        rule.onNodeWithText("旧账号").assertExists()
        rule.onNodeWithText("删除").performClick()
        rule.waitForText("还没有条目，点右下角「+」新建")
        rule.onNodeWithText("旧账号").assertDoesNotExist()
    }

    // Tall enough that no row sits under the 新建 button.
    @Test
    @Config(qualifiers = "h800dp")
    fun theStarTogglesAFavouriteAndTheCountAndTabFollow() {
        rule.createVault()
        add("甲")
        add("乙")
        rule.onNodeWithText("0 个收藏").assertExists()
        // Every row has a 收藏 star, so the one inside 乙's row is picked out by its ancestor.
        rule.onNode(hasContentDescription("收藏") and hasAnyAncestor(hasText("乙"))).performClick()
        rule.waitForText("1 个收藏")
        // The 收藏 tab then lists only the favourite.
        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithText("乙").assertExists()
        rule.onNodeWithText("甲").assertDoesNotExist()

        // In this tab the only star is 乙's 取消收藏. Removing the favourite drops the entry from the
        // tab and the count falls back to 0.
        rule.onNodeWithContentDescription("取消收藏").performClick()
        rule.waitForText("0 个收藏")
        rule.onNodeWithText("乙").assertDoesNotExist()
    }

    @Test
    fun searchFindsByTitleUsernameUrlAndTagIgnoringCase() {
        rule.createVault()
        add("Alpha", username = "ann", url = "https://a.example", tags = "work")
        add("Beta", username = "bob", url = "https://b.example", tags = "home")
        val search = rule.onNode(hasSetTextAction())
        // Each query differs in case from the stored value and hits a single field. ALPHA hits a
        // title, Bob a username, A.EXAMPLE the host in Alpha's URL and HoMe a tag, so exactly one
        // entry stays visible.
        for ((query, hit) in listOf("ALPHA" to "Alpha", "Bob" to "Beta", "A.EXAMPLE" to "Alpha", "HoMe" to "Beta")) {
            // Replacement clears the search field each round, so the queries do not add up.
            search.performTextReplacement(query)
            rule.onNodeWithText(hit).assertExists()
            rule.onNodeWithText(if (hit == "Alpha") "Beta" else "Alpha").assertDoesNotExist()
        }
    }

    @Test
    fun detailCopiesToTheClipboardAndHidesTheRevealedPasswordAfter15s() {
        rule.createVault()
        add("邮箱", username = "me@example.com", url = "https://mail.example", secret = "s3cret-Pass")
        rule.onNodeWithText("邮箱").performClick()
        // The three 复制 buttons in screen order: username, URL, password.
        val copy = rule.onAllNodesWithText("复制")
        copy[0].performScrollTo().performClick()
        assertEquals("me@example.com", clipboardText())
        rule.waitForText("已复制用户名")
        copy[1].performScrollTo().performClick()
        assertEquals("https://mail.example", clipboardText())
        copy[2].performScrollTo().performClick()
        assertEquals("s3cret-Pass", clipboardText())

        // Copying the password does not display it. It stays hidden until 显示 is tapped.
        rule.onNodeWithText("s3cret-Pass").assertDoesNotExist()
        tap("显示")
        // At 14 s after 显示 the password is still shown. At 15.1 s it is hidden and 显示 is back, so
        // the hide comes after 15 s of Compose time.
        rule.mainClock.advanceTimeBy(14_000)
        rule.onNodeWithText("s3cret-Pass").assertExists()
        rule.mainClock.advanceTimeBy(1_100)
        rule.onNodeWithText("s3cret-Pass").assertDoesNotExist()
        rule.onNodeWithText("显示").assertExists()
    }

    @Test
    fun theGeneratedPasswordIsSavedAndStaysAfterLockAndUnlock() {
        rule.createVault()
        rule.onNodeWithContentDescription("新建").performClick()
        field("标题").performTextInput("论坛")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        tap("生成密码")
        // The generated password is the only 20-character text in the dialog. single fails if
        // there is none or more than one.
        val first = dialogTexts().single { it.length == 20 }
        tap("重新生成")
        val second = dialogTexts().single { it.length == 20 }
        // Regenerating yields a new value, and the one kept must be the second, which the reveal
        // after relocking checks.
        assertNotEquals(first, second)
        tap("使用")
        tap("保存")
        rule.waitForText("论坛")

        // Locking and unlocking shows that the vault kept the password, not only the screen state.
        rule.onNodeWithContentDescription("锁定").performClick()
        rule.submitUnlock(TestApp.PASSWORD)
        rule.waitForText("论坛")
        reveal("论坛")
        rule.onNodeWithText(second).assertExists()
    }

    @Test
    fun totpImportFromAnOtpauthUriFillsIssuerAccountAndSecret() {
        rule.createVault()
        rule.onNodeWithContentDescription("新建").performClick()
        // The otpauth URI is typed into the username field, and the import reads it from there.
        field("用户名").performTextInput("otpauth://totp/ACME%20Co:alice%40acme.test?secret=JBFHX9CSUMMI2IFV&issuer=ACME")
        rule.onNodeWithText("验证码").performClick()
        // The import fills the title from the issuer parameter, the account from the label with
        // %40 decoded to @, and the TOTP secret.
        tap("从 otpauth 链接导入")
        field("标题").assert(hasText("ACME"))
        tap("保存")
        rule.waitForText("alice@acme.test")
        reveal("ACME")
        rule.onNodeWithText("JBFHX9CSUMMI2IFV").assertExists()
    }

    @Test
    fun anOtpauthUriWithoutASecretImportsNothing() {
        rule.createVault()
        rule.onNodeWithContentDescription("新建").performClick()
        field("用户名").performTextInput("otpauth://totp/Shop:bob?issuer=Shop")
        rule.onNodeWithText("验证码").performClick()
        // The button is enabled because the text looks like an otpauth URI, even though it has no
        // secret.
        rule.onNodeWithText("从 otpauth 链接导入").assertIsEnabled()
        tap("从 otpauth 链接导入")
        // Nothing was filled. No field holds the issuer, and 保存 stays disabled for lack of a
        // title.
        rule.onNode(hasSetTextAction() and hasText("Shop")).assertDoesNotExist()
        rule.onNodeWithText("保存").assertIsNotEnabled()
    }

    @Test
    fun otpauthParseRules() {
        // The issuer parameter wins over the label's prefix; without it the prefix is the issuer.
        assertEquals(TotpImport("Acme Inc", "ann", "S1"), importTotpFromReferences("otpauth://totp/Acme:ann?secret=S1&issuer=Acme%20Inc", ""))
        // Without an issuer parameter the label prefix becomes the issuer, and the account is
        // trimmed after %20 is decoded.
        assertEquals(TotpImport("Shop", "bob", "S2"), importTotpFromReferences("otpauth://totp/Shop:%20bob?secret=S2", ""))
        // A label with no colon gives an empty issuer, and an empty username gives way to the URI
        // in url.
        assertEquals(TotpImport("", "carol", "S3"), importTotpFromReferences("", "otpauth://totp/carol?secret=S3"))
        // A URI without a secret in username gives way to a good one in url.
        assertEquals(TotpImport("", "dan", "S4"), importTotpFromReferences("otpauth://totp/dan?issuer=X", "otpauth://totp/dan?secret=S4"))
        // An empty secret counts as none, and a url that is not otpauth offers nothing, so the
        // result is null.
        assertNull(importTotpFromReferences("otpauth://totp/eve?secret=", "https://example.com"))
        // A label with an unescaped space is refused, giving null.
        assertNull(importTotpFromReferences("otpauth://totp/a b?secret=S5", ""))
        // The check ignores leading spaces and letter case.
        assertTrue(" OTPAUTH://TOTP/x".looksLikeOtpAuth())
        // Only totp is accepted. An hotp URI does not count.
        assertFalse("otpauth://hotp/x?secret=S6".looksLikeOtpAuth())
    }

    @Test
    fun buildEntryRules() {
        // With no existing entry a new one is made, with createdAt and updatedAt both 100. The
        // title and username are trimmed, and a blank url or note becomes null. Tags are split on
        // spaces and on both ASCII and full-width commas, with empty pieces dropped, so the text
        // gives a, b, c, d. The secret is kept exactly, spaces included.
        val made = buildEntry(null, 100, Kind.WEBSITE, " T ", "a, b，c  d", "  ", " u ", " s ", "  ", true)
        // fromString throws unless the new id is a valid UUID.
        UUID.fromString(made.id)
        assertEquals(
            EntryData(made.id, Kind.WEBSITE, "T", emptyList(), listOf("a", "b", "c", "d"), null, "u", " s ", null, emptyList(), 100, 100, null, true),
            made,
        )
        // An existing entry with a folder, a custom field and lastUsedAt set, to show that editing
        // keeps what the editor does not touch.
        val old = made.copy(folder = listOf("f"), fields = listOf(FieldData("pin", "1", true)), lastUsedAt = 150)
        // Editing at 200 keeps id, createdAt, folder, fields and lastUsedAt, and replaces the
        // rest. Empty tag text gives no tags, " x " is trimmed to x, and a non-blank note keeps
        // its spaces while a blank one became null above.
        assertEquals(
            old.copy(kind = Kind.OTHER, title = "T2", tags = emptyList(), url = "x", note = " n ", updatedAt = 200, favorite = false),
            buildEntry(old, 200, Kind.OTHER, "T2", "", " x ", "u", " s ", " n ", false),
        )
    }
}
