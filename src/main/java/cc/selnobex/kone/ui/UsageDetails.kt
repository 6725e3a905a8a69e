/*
 * Bundles span with Used entries keyed by node, app and date.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.app.Used
import java.time.LocalDate

data class UsageDetails(
    val span: Int,
    val nodes: List<Pair<String, Used>>,
    val apps: List<Pair<String, Used>>,
    val daily: List<Pair<LocalDate, Used>>,
)
