/*
 * Three log levels; each title passes its English name through tr on every read.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.tr

enum class LogLevel(private val englishTitle: String) {
    All("All"),
    Warnings("Warnings"),
    Errors("Errors"),
    ;

    val title get() = tr(englishTitle)
}
