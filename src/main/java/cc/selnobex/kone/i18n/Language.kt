/*
 * Resolves stored language ids and decides whether Chinese applies, following the device locale
 * for System through its script or region.
 */
package cc.selnobex.kone.i18n

import java.util.Locale

/** Display languages; System follows the device locale. */
enum class Language(val id: String, val label: String) {
    System("system", "System default"),
    SimplifiedChinese("zh-CN", "简体中文"),
    English("en", "English");

    companion object {
        /**
         * Unknown or null ids fall back to System.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: System

        fun isChinese(language: Language, locale: Locale): Boolean = when (language) {
            SimplifiedChinese -> true
            English -> false
            // Hans script means Chinese; otherwise TW, HK and MO regions do not.
            System -> locale.language == "zh" &&
                if (locale.script == "Hans") true else locale.country !in setOf("TW", "HK", "MO")
        }
    }
}
