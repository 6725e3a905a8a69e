package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.tr

/**
 * How the node list is ordered.
 */
private enum class Order(private val en: String, private val spokenEn: String) {
    Recent(en = "Recent", spokenEn = "Most recent"),
    Down(en = "↓", spokenEn = "Most downloaded"),
    Up(en = "↑", spokenEn = "Most uploaded");
    /**
     * Title may be a bare arrow, so anything read aloud should use spoken instead.
     */
    val title: String get() = tr(en)
    /** The spoken cue a screen reader hears instead of the arrow the page draws. */
    val spoken: String get() = tr(spokenEn)
}
