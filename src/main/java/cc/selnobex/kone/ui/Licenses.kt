package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.tr

/**
 * The license texts bundled as resources under `/licenses/`.
 */
object Licenses {
    /** Title and resource file of each text, overview first; only the overview and rule-set titles are translated. */
    val texts =
        listOf(
            tr("Overview") to "NOTICES.txt",
            "GPL-3.0" to "GPL-3.0.txt",
            "Apache-2.0" to "Apache-2.0.txt",
            "Wintun" to "Wintun.txt",
            "BSD (Go)" to "BSD-3-Clause-Go.txt",
            "BSD (Skia)" to "BSD-3-Clause-Skia.txt",
            "MIT (v2fly)" to "MIT-v2fly.txt",
            "SIL OFL" to "OFL-1.1.txt",
            "SunCalc" to "suncalc.txt",
            tr("Rule sets") to "rule-sets.txt",
        )

    /** The text a resource file holds, or "" if it is missing. */
    fun text(file: String): String = Licenses::class.java.getResourceAsStream("/licenses/$file")?.use { it.readBytes().decodeToString() } ?: ""
}
