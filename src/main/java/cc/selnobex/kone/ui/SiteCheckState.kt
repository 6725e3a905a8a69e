package cc.selnobex.kone.ui

import cc.selnobex.kone.app.SiteCheck
import cc.selnobex.kone.shared.Check

/** The checks and verdict shown for one site. */
data class SiteCheckState(
    /** The site the checks below belong to. */
    val site: String,
    val checks: List<Check>,
    val running: Boolean,
    val verdict: String? = null,
    val way: SiteCheck.Way? = null,
)
