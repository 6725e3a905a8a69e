package cc.selnobex.kone.ui

import androidx.compose.ui.graphics.Color
import cc.selnobex.kone.i18n.Strings
import cc.selnobex.kone.i18n.tr

/**
 * The status shown next to each node: a letter painted on a coloured disc, plus an ink colour
 * for drawing the mark on a light or a dark page.
 */
enum class NodeWeather(
    private val englishChar: String,
    private val englishWord: String,
    /** The disc behind the glyph. */
    val pigment: Long,
    /** What the disc wears. */
    val onPigment: Long,
    /** The mark painted onto a *light* page. */
    val inkOnLight: Long,
    /** And onto a *dark* page. */
    val inkOnDark: Long,
) {
    /**
     * Each colour is 0xAARRGGBB with full alpha, kept as a Long so ink() can pass it straight to
     * Compose's Color(Long).
     */
    Clear("S", "Healthy", 0xFF2F7D66L, 0xFFFFFFFFL, 0xFF2F7D66L, 0xFF63C29EL),
    Mist("M", "Slow", 0xFFE0A800L, 0xFF1C2622L, 0xFF9A6F00L, 0xFFE8B520L),
    Cut("!", "Unreachable", 0xFFB3362AL, 0xFFFFFFFFL, 0xFFB3362AL, 0xFFF0806FL),
    Rest("Z", "Disconnected", 0xFF6B7470L, 0xFFFFFFFFL, 0xFF5C6561L, 0xFF9AA3A0L);

    /**
     * This is worked out on every read, so a change to Strings.chinese shows without rebuilding
     * the enum.
     */
    val char: String
        get() = if (Strings.chinese) when (this) {
            Clear -> "晴"
            Mist -> "缓"
            Cut -> "断"
            Rest -> "歇"
        } else {
            englishChar
        }
    val word: String get() = tr(englishWord)

    /** The mark for the current page: the dark twin on a dark page, the light one on a light page. */
    fun ink(dark: Boolean): Color = Color(if (dark) inkOnDark else inkOnLight)

    companion object {
        /** No delay means unreachable; a delay of a second or more counts as slow. */
        fun of(delayMillis: Int?): NodeWeather = when {
            delayMillis == null -> Cut
            // Null is checked first. Exactly 1000 already counts as Mist, while 999, 0 and
            // negative delays stay Clear. This function never returns Rest.
            delayMillis >= 1000 -> Mist
            else -> Clear
        }
    }
}

/** A node's delay as shown: "123 ms", or a dash when there is none (unreachable or untested). */
fun delayText(delay: Int?): String = delay?.let { "$it ms" } ?: "—"
