/*
 * Turns each rule into a "TYPE,value,TARGET" line and joins the lines with newlines. A rule whose
 * kind has no Clash name makes line return null and is dropped. Set rules split into GEOIP or
 * GEOSITE by prefix, IPv6 CIDRs are told apart by a colon, and country actions become the
 * country's English name.
 */
package cc.selnobex.kone.shared

/** Writes rules as Clash rule lines, the form [RuleImport] reads back. */
object RuleExport {
    private val CLASH = mapOf(
        "domain" to "DOMAIN", "suffix" to "DOMAIN-SUFFIX", "keyword" to "DOMAIN-KEYWORD",
        "cidr" to "IP-CIDR", "program" to "PROCESS-NAME", "app" to "PROCESS-NAME", "port" to "DST-PORT",
    )

    fun write(rules: List<Rule>): String = rules.mapNotNull(::line).joinToString("\n")

    private fun line(rule: Rule): String? {
        val (type, value) = when {
            rule.kind == "set" && rule.value.startsWith("geoip-") -> "GEOIP" to rule.value.removePrefix("geoip-")
            rule.kind == "set" -> "GEOSITE" to rule.value.removePrefix("geosite-")
            rule.kind == "cidr" && ':' in rule.value -> "IP-CIDR6" to rule.value
            else -> (CLASH[rule.kind] ?: return null) to rule.value
        }
        val target = when (rule.action) {
            "direct" -> "DIRECT"
            "block" -> "REJECT"
            else -> Rules.via(rule.action)?.let { Countries.byCode(it)?.en } ?: "PROXY"
        }
        return "$type,$value,$target"
    }
}
