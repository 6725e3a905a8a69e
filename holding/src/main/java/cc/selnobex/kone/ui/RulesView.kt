package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.countryTitle
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Countries
import cc.selnobex.kone.shared.Rules

private const val VIA = "via"

private const val SEARCHED = 8

/**
 * A getter, not a stored list, so every read rebuilds the pairs and tr() returns titles in the
 * current language.
 */
internal val KINDS
    get() = listOf(
        "set" to tr("Category"),
        "suffix" to tr("Suffix"),
        "domain" to tr("Domain"),
        "keyword" to tr("Keyword"),
        "cidr" to tr("IP range"),
        "program" to tr("App"),
        "port" to tr("Port"),
    )

private val ACTIONS
    get() = listOf("proxy" to tr("Proxy"), "direct" to tr("Direct"),
        "block" to tr("Block"), VIA to tr("Country"))

internal fun actionTitle(action: String): String {
    // A country action shows the country's title; without one it falls back to the action list.
    Rules.via(action)?.let { countryTitle(Countries.byCode(it)?.en ?: it) }?.let { return it }
    // An action not in the list is shown as its raw string, never blank.
    return ACTIONS.firstOrNull { it.first == action }?.second ?: action
}

/**
 * Keys match KINDS. Only the category hint goes through tr(); the rest are literal samples.
 */
private val HINTS
    get() = mapOf("set" to tr("Pick one below, or geosite-\u2026 / geoip-\u2026"),
        "suffix" to "example.com",
        "domain" to "www.example.com",
        "keyword" to "example",
        "cidr" to "203.0.113.0/24",
        "program" to "Example.exe",
        "port" to "443 or 8000-9000")
