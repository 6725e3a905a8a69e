package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.tr

/** One of the six destinations, with its title and glyph. */
enum class Page(private val en: String, val glyph: List<String>) {
    Dashboard(en = "Dashboard", glyph = Glyphs.dashboard), Nodes(en = "Nodes", glyph = Glyphs.nodes), Rules(en = "Rules", glyph = Glyphs.rules),
    Log(en = "Logs", glyph = Glyphs.log), Tools(en = "Tools", glyph = Glyphs.tools), Settings(en = "Settings", glyph = Glyphs.settings);
    /**
     * Title calls tr on each read instead of caching, so it follows a language change.
     */
    val title: String get() = tr(en)
}
