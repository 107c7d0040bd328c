/*
 * UI tests of the settings sheet: the auto-lock level, which is stored only when confirmed and
 * then decides when the app locks, and the about page. The lock test moves two clocks.
 * Robolectric's system clock stands for idle wall time. Compose's main clock is then advanced so
 * the screen's timed work gets to run. The activity is then recreated to show the level was
 * stored, not just held in memory.
 */
package cn.tallano.safevault

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.tallano.safevault.TestApp.createVault
import cn.tallano.safevault.TestApp.openSettings
import cn.tallano.safevault.TestApp.submitUnlock
import cn.tallano.safevault.TestApp.waitForText
import cn.tallano.safevault.TestApp.waitForVault
import cn.tallano.safevault.data.AutoLockPolicy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import uniffi.vault_ffi.coreVersion

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Instrumented, the app's System.currentTimeMillis() follows the test clock.
    @Config(instrumentedPackages = ["cn.tallano.safevault.ui"])
    @Test
    fun confirmedLevelIsKeptAndLocksByIt() {
        rule.createVault()
        rule.openSettings()
        // 10 分钟 is selected on a new vault, and AutoLockPolicy.read reports it as 10.
        rule.onNodeWithText("10 分钟").assertIsSelected()
        rule.onNodeWithText("1 分钟").performClick()
        rule.onNodeWithText("确定").performClick()
        // The policy stores minutes, so 1 after choosing 1 分钟 and confirming.
        assertEquals(1, AutoLockPolicy.read(rule.activity))

        rule.waitForIdle()
        // With auto-advance off, only the explicit steps below move Compose's time.
        rule.mainClock.autoAdvance = false
        // One minute of wall time passes with no input, then 15 s of Compose time lets the lock
        // check run and show its message.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        rule.mainClock.advanceTimeBy(15_000)
        rule.onNodeWithText("已自动锁定：无操作超过 1 分钟").assertExists()

        // Still chosen after the activity starts again.
        rule.mainClock.autoAdvance = true
        // Recreating brings back the unlock screen, so the password is entered again before the
        // settings are checked.
        rule.activityRule.scenario.recreate()
        rule.submitUnlock(TestApp.PASSWORD)
        rule.waitForVault()
        rule.openSettings()
        rule.onNodeWithText("1 分钟").assertIsSelected()
    }

    @Test
    fun cancelLeavesTheLevel() {
        rule.createVault()
        rule.openSettings()
        rule.onNodeWithText("30 分钟").performClick()
        rule.onNodeWithText("取消").performClick()
        // Cancel discards the choice, and the stored level is still the default 10.
        assertEquals(10, AutoLockPolicy.read(rule.activity))
        rule.openSettings()
        rule.onNodeWithText("10 分钟").assertIsSelected()
    }

    @Test
    fun aboutShowsVersionAddressAndPrivacyPolicy() {
        rule.createVault()
        rule.openSettings()
        rule.onNodeWithText("关于").performClick()
        rule.onNodeWithText("密匣").assertExists()
        // The version text comes from the core through the bindings, so the screen must show what
        // the library reports.
        rule.onNodeWithText("核心版本：${coreVersion()}").assertExists()
        // The address is read from the app's resources rather than written into the test.
        val email = rule.activity.getString(R.string.contact_email)
        rule.onNodeWithText("联系邮箱：$email").assertExists()

        rule.onNodeWithText("隐私政策").performClick()
        // The whole raw privacy policy text must appear as a single node.
        val policy = rule.activity.resources.openRawResource(R.raw.privacy_policy).bufferedReader().use { it.readText() }
        rule.onNode(hasText(policy)).assertExists()
    }
}
