/*
 * Backdrop choices; title runs the English label through tr on each read.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.tr

enum class Backdrop(private val englishTitle: String) {
    Ink("Ink"),
    City("Cities");

    val title: String
        get() = tr(englishTitle)
}
