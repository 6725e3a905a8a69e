package cc.selnobex.kone.shared

/**
 * What a user rule may hold: its kinds with their sing-box match fields, its actions, and the
 * checks and normal forms of both. A country action routes through that country's nodes.
 */
object Rules {
    /** Rule kind to the sing-box route field that matches it. */
    val FIELDS: Map<String, String> = mapOf(
        "domain" to "domain",
        "suffix" to "domain_suffix",
        "keyword" to "domain_keyword",
        "cidr" to "ip_cidr",
        "program" to "process_name",
        "app" to "package_name",
        "port" to "port",
        "set" to "rule_set",
    )

    /** The kinds a Windows client matches on: every kind but Android's app. */
    val WINDOWS: Set<String> = FIELDS.keys - "app"

    /** The fixed actions; a country action is [through] a country. */
    val ACTIONS: Set<String> = setOf("proxy", "direct", "block")

    private const val VIA = "via:"
    private val SET_NAME = Regex("(geosite|geoip)-[a-z0-9][a-z0-9!._-]{0,63}")

    fun isAction(action: String): Boolean = action in ACTIONS || via(action) != null

    /** A rule-set name such as geosite-netflix or geoip-jp; also safe as a file name. */
    fun isSetName(name: String): Boolean = SET_NAME.matches(name)

    /** The action that routes through the country [code]; null for an unknown code. */
    fun through(code: String): String? = Countries.byCode(code)?.let { VIA + it.code }

    /** The country code an action routes through, or null for any other action. */
    fun via(action: String): String? =
        action.takeIf { it.startsWith(VIA) }?.let { Countries.byCode(it.removePrefix(VIA))?.code }

    fun countryOf(action: String): String? = via(action)

    /** The DNS server tag that resolves through the country [code]'s nodes. */
    fun dnsThrough(code: String): String? = Countries.byCode(code)?.let { "proxy-dns-${it.code}" }

    /** The countries the rules route through, in rule order. */
    fun countries(rules: List<Rule>): List<String> = rules.mapNotNull { via(it.action) }.distinct()

    /** The rule-set names the rules match on. */
    fun sets(rules: List<Rule>): List<String> = rules.filter { it.kind == "set" }.map { it.value }.distinct()

    /** Normal text for a rule of [kind], or null when [text] is not such a rule. */
    fun value(kind: String, text: String): String? {
        val t = text.trim()
        return when (kind) {
            "domain", "suffix" -> Names.site(t)
            "keyword" -> t.lowercase().takeIf { it.isNotEmpty() && it.length <= 253 && it.none { c -> c.isWhitespace() || c == ',' } }
            "cidr" -> Names.network(t)
            "program" -> Names.programs(listOf(t)).firstOrNull()
            "app" -> t.takeIf(Names::isPackage)
            "port" -> Names.port(t)
            "set" -> t.lowercase().takeIf(::isSetName)
            else -> null
        }
    }

    /** The rules of [kinds] with good values and actions, in normal form, without repeats. */
    fun clean(rules: List<Rule>, kinds: Set<String>): List<Rule> = rules.mapNotNull { rule ->
        val value = if (rule.kind in kinds && isAction(rule.action)) value(rule.kind, rule.value) else null
        value?.let { Rule(rule.kind, it, rule.action) }
    }.distinct().take(256)
}
