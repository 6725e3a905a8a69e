package cc.selnobex.kone.ui

import cc.selnobex.kone.app.ConnectionWatch
import cc.selnobex.kone.app.Used
import cc.selnobex.kone.core.Carried
import cc.selnobex.kone.shared.Check

/** Everything the Tools page shows, in one place. */
data class ToolsState(
    val mode: String,
    val bypass: List<String>,
    val carried: Carried? = null,
    val way: String = "Adapter",
    /** Usage for today and this month. */
    val today: Used = Used(0L, 0L),
    val month: Used = Used(0L, 0L),
    val checks: List<Check> = emptyList(),
    val checking: Boolean = false,
    val advice: String? = null,
    /** The last look-up, or null when there is none. */
    val lookup: DnsLookupState? = null,
    /** The detail breakdown, or null when none is open. */
    val details: UsageDetails? = null,
    /** The last site check, or null when there is none. */
    val site: SiteCheckState? = null,
    /** Advice the connection watch has put to the user. */
    val siteAdvice: List<ConnectionWatch.Advice> = emptyList(),
)
