/*
 * Stores the auto-lock minute count in private SharedPreferences; writes are checked against
 * CHOICES, and label turns values into display text.
 */
package cn.tallano.safevault.data

import android.content.Context

/** 自动锁定档位策略。
 *
 * 档位为固定枚举（[CHOICES]），持久化的是分钟整数；-1 表示「切后台立即锁」、0 表示「关闭」。
 * 存入 SharedPreferences（settings）。
 */
object AutoLockPolicy {

    /** 默认档位：10 分钟。 */
    private const val DEFAULT = 10

    /** 切后台立即锁。 */
    const val IMMEDIATE = -1

    /** 关闭自动锁定。 */
    const val OFF = 0

    /** 档位候选（分钟）。 */
    val CHOICES = intArrayOf(IMMEDIATE, 1, 5, 10, 15, 30, 60, OFF)

    private const val PREFS = "settings"
    private const val KEY = "auto_lock_minutes"

    /** 读持久化档位；未写入时为 [DEFAULT]。 */
    fun read(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, DEFAULT)

    /** 写档位（须为 [CHOICES] 之一）。 */
    fun write(context: Context, minutes: Int) {
        // Any value outside CHOICES, such as 2, throws IllegalArgumentException before anything is
        // stored.
        require(minutes in CHOICES) { "未知档位: $minutes" }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, minutes).apply()
    }

    /** 档位中文标签。 */
    fun label(minutes: Int): String = when (minutes) {
        // Only the two sentinels get fixed text; any other number, such as 5, becomes "5 分钟".
        IMMEDIATE -> "切后台立即"
        OFF -> "关闭"
        else -> "$minutes 分钟"
    }
}
