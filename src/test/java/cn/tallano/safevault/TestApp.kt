/*
 * Shared steps for the Compose UI tests, written as extensions on the test rule so each test reads
 * as a user's path: create or unlock a vault, add an entry, open settings and answer system
 * pickers. Steps that end in work the vault core does off the main thread poll with waitUntil for
 * up to 20 s, because Compose idling does not wait for that work. answerPicker replies through
 * Robolectric's shadow to the last activity the app started for a result, so it must follow the
 * tap that opened the picker.
 */
package cn.tallano.safevault

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Shadows.shadowOf

/**
 * The type that createAndroidComposeRule<MainActivity>() returns, so the helpers accept any test's
 * rule.
 */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Steps a user takes in the app, shared by the UI tests. */
object TestApp {
    // The default master password for createVault, reused by tests that lock and unlock again.
    const val PASSWORD = "Blue-Harbor-Lantern-42"

    /** Waits until [text] is on screen (native calls run on IO, outside Compose idling). Unmerged, so
     * a label inside a button counts too. */
    fun AppRule.waitForText(text: String, timeoutMs: Long = 20_000) =
        waitUntil(timeoutMs) { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Create mode: the password twice, 创建, then the vault screen. */
    fun AppRule.createVault(password: String = PASSWORD) {
        // Both fields are matched by label and must be editable, so the same text elsewhere does
        // not match.
        onNode(hasSetTextAction() and hasText("主密码")).performTextInput(password)
        onNode(hasSetTextAction() and hasText("再输一次")).performTextInput(password)
        onNodeWithText("创建").performClick()
        waitForVault()
    }

    /** Waits until the vault screen (its lock icon) shows. */
    fun AppRule.waitForVault() =
        waitUntil(20_000) { onAllNodesWithContentDescription("锁定").fetchSemanticsNodes().isNotEmpty() }

    /** Unlock mode: the password and 解锁 (the caller waits for the outcome). */
    fun AppRule.submitUnlock(password: String) {
        onNode(hasSetTextAction() and hasText("主密码")).performTextInput(password)
        onNodeWithText("解锁").performClick()
    }

    /** 新建 → title and username → 保存; waits until the row shows. */
    fun AppRule.addEntry(title: String, username: String = "user@example.com") {
        onNodeWithContentDescription("新建").performClick()
        onNode(hasSetTextAction() and hasText("标题")).performTextInput(title)
        onNode(hasSetTextAction() and hasText("用户名")).performTextInput(username)
        onNodeWithText("保存").performScrollTo().performClick()
        // The row, not the editor's title field.
        waitUntil(20_000) { onAllNodes(hasText(title) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    fun AppRule.openSettings() = onNodeWithContentDescription("设置").performClick()

    /** Answers the system picker the app just opened, as the user picking [uri] (null = cancelled). */
    fun AppRule.answerPicker(uri: Uri?) {
        val shadow = shadowOf(activity)
        // Takes the picker request the app just started before idling, so the reply goes to that
        // request.
        val request = shadow.nextStartedActivityForResult
        runOnIdle {
            // Null replies as a cancel with no data. Otherwise the reply is RESULT_OK carrying the
            // URI as the intent's data, as a picker returns it.
            if (uri == null) shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            else shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
