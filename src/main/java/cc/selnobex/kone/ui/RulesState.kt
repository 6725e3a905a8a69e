/*
 * Immutable rules UI data; every field has a default, so RulesState() builds an empty state.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.shared.ListStatus
import cc.selnobex.kone.shared.Rule

/**
 * now is read from the clock at construction, and copy() keeps the old value unless a new one is
 * passed.
 */
data class RulesState(
    val bypass: List<String> = emptyList(),
    val direct: List<String> = emptyList(),
    val proxied: List<String> = emptyList(),
    val rules: List<Rule> = emptyList(),
    val blockAds: Boolean = false,
    val lists: Map<String, ListStatus> = emptyMap(),
    val listsBusy: Boolean = false,
    val unmatchedDirect: Boolean = false,
    val notice: String? = null,
    val now: Long = System.currentTimeMillis(),
    val countries: List<String> = emptyList()
)
