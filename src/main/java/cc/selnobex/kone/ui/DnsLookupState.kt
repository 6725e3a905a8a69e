package cc.selnobex.kone.ui

import cc.selnobex.kone.shared.Check

/** A name being diagnosed: its ordered checks and whether results are still pending. */
data class DnsLookupState(val name: String, val checks: List<Check>, val running: Boolean, val verdict: String? = null)
