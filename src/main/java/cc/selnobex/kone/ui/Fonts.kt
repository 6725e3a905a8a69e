package cc.selnobex.kone.ui

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import cc.selnobex.kone.i18n.Strings
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Typeface

/**
 * Typography. No font files ship with the app; the faces are resolved from what the system already
 * carries, taking the first installed family of each list.
 */
@OptIn(ExperimentalTextApi::class)
object Fonts {
    /**
     * Must stay first: initializers run top to bottom, and installed() reads it while building
     * mono and the families below.
     */
    private val manager = FontMgr.default

    /**
     * A getter, so a language change applies on the next read; both families were resolved once,
     * at startup.
     */
    val ui: FontFamily get() = if (Strings.chinese) chinese else latin
    /** Follows the app language like [ui]; otherwise the installed serif family. */
    val seal: FontFamily get() = if (Strings.chinese) chinese else if (serif == null) FontFamily.Serif else system(serif)
    val mono: FontFamily = installed("Consolas", "SF Mono", "Menlo", "DejaVu Sans Mono", "Liberation Mono")
        ?.let { FontFamily(SystemFont(it, FontWeight.Normal)) } ?: FontFamily.Monospace

    /** The first installed serif family, if any. */
    private val serif: String? =
        installed("Georgia", "Times New Roman", "DejaVu Serif", "Liberation Serif")
    private val chinese = system(installed("Microsoft YaHei UI", "Microsoft YaHei",
        "PingFang SC", "Noto Sans CJK SC", "WenQuanYi Micro Hei"))
    private val latin = system(installed("Segoe UI", "Arial", "DejaVu Sans", "Liberation Sans"))

    // Skia typefaces of the serif family, bold and regular, for drawing directly through skia.
    val sealTypeface: Typeface? = manager.matchFamilyStyle(serif, FontStyle.BOLD)
    /**
     * Both read serif, so they must stay below its declaration; above it they would see null.
     */
    val mottoTypeface: Typeface? = manager.matchFamilyStyle(serif, FontStyle.NORMAL)

    /** The first of [names] the system carries, whatever its weight or style. */
    private fun installed(vararg names: String): String? =
        names.firstOrNull { manager.matchFamily(it).count() > 0 }

    /** [name] at normal and bold weight, each resolved by the system; sans-serif when there is no name. */
    private fun system(name: String?): FontFamily =
        if (name == null) FontFamily.SansSerif
        else FontFamily(SystemFont(name, FontWeight.Normal), SystemFont(name, FontWeight.Bold))
}
