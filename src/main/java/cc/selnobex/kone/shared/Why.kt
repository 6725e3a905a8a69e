package cc.selnobex.kone.shared

/**
 * Turns the route debugger's sentence into the two words that matter:
 * which list made the decision. A sentence reads `match => action`; the
 * match carries the machine names (rule sets, process and domain fields,
 * clash modes) and the action the route taken.
 *
 * Resolution order is strongest-signal-first on purpose: a hop can carry a
 * domain_suffix *and* a rule_set, so the set-based answers come first.
 */
object Why {

    /**
     * "China list" / "Ads" / a named category / "KOne's own test" / "Blocked" /
     * "Home" (when the action routes to [home]) / "Local network" / a mode,
     * else "Your rule". Null when [rule] is null or blank.
     */
    fun explain(
        rule: String?,
        lists: Lists,
        home: String? = null,
    ): String? {
        val text = rule?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (text == "final") return "Everything else"
        val match = text.substringBefore(" => ")
        // Without an arrow the action is empty, so neither direct nor reject applies.
        val action = text.substringAfter(" => ", "")
        val direct = action.startsWith("route(direct")
        // A bracketed value yields several sets: "rule_set=[geosite-cn geoip-cn]" gives two names,
        // and either makes it "China list".
        val sets = Regex("rule_set=(\\[[^\\]]*]|\\S+)").find(match)
            ?.groupValues?.get(1)?.trim('[', ']')?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()
        return when {
            sets.any { it == "geosite-cn" || it == "geoip-cn" } -> "China list"
            sets.any { it == "geosite-category-ads-all" } -> "Ads"
            sets.isNotEmpty() -> "Category " + sets.joinToString(", ") { Categories.title(it) ?: it }
            // Checked before reject, so a blocked hop from the test process still reads as the
            // test.
            match.contains("process_name=sing-box.exe") -> "KOne's own test"
            action.startsWith("reject") -> "Blocked"
            match.contains("package_name=") -> "Your rule"
            match.contains("process_name=") ->
                if (direct && madeOf(raw(match, "process_name"), lists.bypass)) "Your direct apps"
                else "Your rule"
            home != null && action.startsWith("route($home") -> "Home"
            match.contains("ip_is_private") -> "Local network"
            // Exact equality: a clash mode combined with other fields falls through to the later
            // checks.
            match == "clash_mode=Global" -> "Global mode"
            match == "clash_mode=Direct" -> "Direct mode"
            match == "clash_mode=Rule" -> "Everything else"
            // The suffix must be in the list that matches the route's direction; otherwise it
            // stays "Your rule".
            match.contains("domain_suffix=") && direct &&
                names(match, "domain_suffix").any { it in lists.direct } -> "Your direct sites"
            match.contains("domain_suffix=") && !direct &&
                names(match, "domain_suffix").any { it in lists.proxied } -> "Your proxied sites"
            else -> "Your rule"
        }
    }

    /** The raw argument of one field: bracketed values keep their spaces,
     * a bare value runs up to the next `field=` or the end of the sentence. */
    private fun raw(match: String, field: String): String =
        Regex("(?<![a-z_])$field=(\\[[^\\]]*]|.+?)(?= [a-z_]+=|$)")
            .find(match)?.groupValues?.get(1)?.removePrefix("[")?.removeSuffix("]").orEmpty()

    /**
     * Match-or-decline at token boundaries: does [text] consist of names drawn
     * from [names], end to end, separated by single spaces? So "Telegram" and
     * "TelegramBeta TelegramMacClient" are made of a list holding those names;
     * "TelegramPrivateSandbox" is not. Case and surrounding blanks of the
     * names are ignored.
     */
    private fun madeOf(text: String, names: List<String>): Boolean {
        if (text.isEmpty()) return false
        val lower = text.lowercase()
        // Blank names are dropped because an empty name would match at every position.
        val all = names.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        // reachable[i]: a sequence of names ends right before position i
        val reachable = BooleanArray(lower.length + 1)
        reachable[0] = true
        for (i in lower.indices) {
            // Only positions where a run of whole names ends can start a new name, which stops
            // matches inside a longer name.
            if (!reachable[i]) continue
            for (n in all) if (lower.startsWith(n, i)) {
                if (i + n.length == lower.length) return true
                // Index is in range because the end case returned just above; exactly one space
                // must follow, so "Telegram  TelegramBeta" with two spaces is not made of the
                // list.
                if (lower[i + n.length] == ' ') reachable[i + n.length + 1] = true
            }
        }
        return false
    }

    /** The names of one field: `field=[a b]` or `field=a`, up to the next space. */
    private fun names(match: String, field: String): List<String> =
        Regex("(?<![a-z_])$field=(\\[[^\\]]*]|\\S+)").find(match)
            ?.groupValues?.get(1)?.trim('[', ']')?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()

    /** The three lists checked against the sentence (names and domains mixed). */
    data class Lists(
        val bypass: List<String>,
        val direct: List<String>,
        val proxied: List<String>,
    )
}
