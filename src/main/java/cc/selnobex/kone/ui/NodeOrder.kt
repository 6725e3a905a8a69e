/*
 * Names the node list orders, each with a title passed through tr.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.tr

enum class NodeOrder(private val englishTitle: String) {
    Listed("As listed"),
    Delay("Delay"),
    Name("Name");

    val title: String get() = tr(englishTitle)
}
