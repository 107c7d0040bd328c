package cn.tallano.safevault

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.tallano.safevault.TestApp.answerPicker
import cn.tallano.safevault.TestApp.addEntry
import cn.tallano.safevault.TestApp.createVault
import cn.tallano.safevault.TestApp.openSettings
import cn.tallano.safevault.TestApp.submitUnlock
import cn.tallano.safevault.TestApp.waitForText
import cn.tallano.safevault.TestApp.waitForVault
import cn.tallano.safevault.data.Backup
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
class AppFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startInCreateModeAndCreateAfterAMismatch() {
        rule.onNodeWithText("新建密码库").assertExists()
        rule.onNode(hasSetTextAction() and hasText("主密码")).performTextInput(TestApp.PASSWORD)
        rule.onNode(hasSetTextAction() and hasText("再输一次")).performTextInput("something-else")
        rule.onNodeWithText("两次输入不一致").assertExists()
        rule.onNodeWithText("创建").assertIsNotEnabled()

        rule.onNode(hasSetTextAction() and hasText("再输一次")).performTextReplacement(TestApp.PASSWORD)
        rule.onNodeWithText("两次输入不一致").assertDoesNotExist()
        rule.onNodeWithText("创建").performClick()
        rule.waitForVault()
        rule.onNodeWithContentDescription("锁定").assertExists()
        assertTrue(Backup.vaultFile(rule.activity).isFile)
    }

    @Test
    fun lockThenWrongPasswordStaysLockedAndTheRightOneOpensTheSameData() {
        rule.createVault()
        rule.addEntry("邮箱")
        rule.onNodeWithContentDescription("锁定").performClick()
        rule.onNodeWithText("已锁定").assertExists()
        rule.onNodeWithText("输入主密码解锁").assertExists()

        rule.submitUnlock("not-the-password")
        rule.waitForText("主密码错误")
        rule.onNodeWithText("输入主密码解锁").assertExists()

        rule.onNode(hasSetTextAction() and hasText("主密码")).performTextReplacement(TestApp.PASSWORD)
        rule.onNodeWithText("解锁").performClick()
        rule.waitForText("邮箱")
        rule.onNodeWithContentDescription("锁定").assertExists()
    }

    @Test
    fun aFileThatIsNotAVaultIsReportedAndStaysLocked() {
        Backup.vaultFile(rule.activity).writeText("just some notes")
        // The root looks for the file when it starts.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("输入主密码解锁").assertExists()
        rule.submitUnlock(TestApp.PASSWORD)
        rule.waitForText("这不是密匣的密码库文件")
        rule.onNodeWithText("解锁").assertExists()
    }

    // Instrumented, the app's System.currentTimeMillis() follows the test clock.
    @Config(instrumentedPackages = ["cn.tallano.safevault.ui"])
    @Test
    fun noTouchesPastTheDefaultTenMinutesLocks() {
        rule.createVault()
        rule.mainClock.autoAdvance = false
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9))
        rule.mainClock.advanceTimeBy(60_000)
        rule.onNodeWithContentDescription("锁定").assertExists()

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        rule.mainClock.advanceTimeBy(15_000)
        rule.onNodeWithText("已自动锁定：无操作超过 10 分钟").assertExists()
        rule.onNodeWithText("输入主密码解锁").assertExists()
    }

    @Test
    fun immediateLocksOnStopButNotWhileAPickerIsOpen() {
        rule.createVault()
        rule.openSettings()
        rule.onNodeWithText("切后台立即").performClick()
        rule.onNodeWithText("确定").performClick()

        // The export picker covers the app: stopped, yet not locked.
        rule.openSettings()
        rule.onNodeWithText("备份").performClick()
        rule.onNodeWithText("导出备份").performClick()
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.answerPicker(null)
        rule.onNodeWithContentDescription("锁定").assertExists()

        // Back from the picker, leaving the app locks it.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("已锁定：应用切到了后台").assertExists()
    }
}
