package cc.selnobex.kone.app

import cc.selnobex.kone.core.RouteProbe
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Check
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.shared.Why

/**
 * The two halves of the site check: turning what KOne learned into rows of evidence, and turning the
 * answers into the direction of the best way.
 */
object SiteCheck {

    /** One way tried from here: its tag, its title, and how long it took (null: it did not answer). */
    data class Try(val tag: String, val title: String, val millis: Int?)

    /**
     * The direction, read off ratios rather than a single threshold: one side wins only when it takes
     * at most 80% of the other's time and is at least 50 ms faster.
     */
    fun way(direct: Int?, nodes: List<Int?>): Way {
        /**
         * Nodes that did not answer are dropped; with none answering, best is null.
         */
        val best = nodes.filterNotNull().minOrNull()
        return when {
            direct == null && best == null -> Way.Neither
            direct == null -> Way.Proxy
            best == null -> Way.Direct
            // Both tests must hold. Direct 100 ms against 200 ms wins (100 ≤ 160, 100 faster).
            // Against 140 ms it does not: 100 ≤ 112, but only 40 ms faster, so Either.
            direct <= best * 0.8 && best - direct >= 50 -> Way.Direct
            best <= direct * 0.8 && direct - best >= 50 -> Way.Proxy
            else -> Way.Either
        }
    }

    fun rows(tries: List<Try>): List<Check> = tries.map { t ->
        val ms = t.millis
        // No answer fails the row; a slow answer of 3000 ms or more only warns.
        if (ms == null) Check(t.title, Outcome.Fail, tr("No answer"))
        else Check(t.title, if (ms >= 3000) Outcome.Warn else Outcome.Pass, "$ms ms")
    }

    /** Where this site is going right now. */
    fun now(found: RouteProbe.Found, lists: Why.Lists, nameOf: (String) -> String): Check =
        when (found) {
            is RouteProbe.Found.Carried -> {
                val c = found.connection
                // An empty via is read the same as "direct".
                val way = if (c.via == "direct" || c.via.isEmpty()) tr("Straight out")
                          else tr("Through {0}", nameOf(c.via))
                val why = Why.explain(c.rule, lists)
                // listOfNotNull drops the reason when there is none, so no dangling separator
                // shows.
                Check(tr("Now"), Outcome.Pass, listOfNotNull(way, why).joinToString(" · "))
            }
            RouteProbe.Found.NoName -> Check(tr("Now"), Outcome.Warn,
                tr("The name does not resolve here"))
            RouteProbe.Found.Unseen -> Check(tr("Now"), Outcome.Warn,
                tr("Refused, or not carried by KOne"))
        }

    enum class Way { Direct, Proxy, Either, Neither }

    /** The headline, about [site]. */
    fun verdict(site: String, way: Way): String = when (way) {
        Way.Direct -> "$site works best straight out"
        Way.Proxy -> "$site works best through a node"
        Way.Either -> "$site works both ways at about the same speed; nothing to change"
        Way.Neither -> "$site does not answer from here, straight out or through these nodes"
    }

    /**
     * Expects a bare host name; the scheme and trailing slash are added here.
     */
    fun url(site: String): String = "https://$site/"
}
