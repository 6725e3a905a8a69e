/*
 * Theme choices; each title is its English label passed through tr on every read, not cached.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.tr

enum class Appearance(private val englishTitle: String) {
    System("System default"),
    Light("Light"),
    Dark("Dark");

    val title: String
        get() = tr(englishTitle)
}
