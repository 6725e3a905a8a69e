/*
 * Defines three import menu entries; title passes each English text to tr on every read.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.tr

enum class MenuItem(private val englishTitle: String) {
    Clipboard("Import from clipboard"),
    File("Import from file"),
    Screen("Scan a QR code on screen");

    val title: String get() = tr(englishTitle)
}
