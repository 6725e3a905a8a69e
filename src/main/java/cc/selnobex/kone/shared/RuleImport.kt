/*
 * Turns imported routing text into a list of Rule entries, plus a count of skipped entries and an
 * ad-blocking flag. read first tries JSON when the trimmed text starts with a bracket or brace,
 * and hands the parsed tree to v2ray. Otherwise it reads Clash-style comma lines, taken either
 * from the rules list of a parsed profile or line by line from the raw text. Both paths feed one
 * Sink, which keeps only the allowed kinds, normalises values through Rules.value and counts what
 * it drops. action and fixed turn each target into a verdict by following proxy groups, then
 * checking names and countries, and falling back to "proxy".
 */
package cc.selnobex.kone.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * 导入外来的路由规则。吃两种格式：Clash 系的 YAML 规则，和 V2ray 系的 JSON 路由
 * （Xray 的 routing）——都拍平成一条一条 [Rule]。
 */
object RuleImport {

    /** [rules] 是翻好的；[left] 是没认出来、跳过不翻的条数；
     *  [blockAds] 表示导入里带了拦截 geosite-category-ads-all 的规则。 */
    data class Read(val rules: List<Rule>, val left: Int, val blockAds: Boolean = false)

    /**
     * Both IP-CIDR and IP-CIDR6 map to "cidr"; any type missing here, other than GEOSITE and
     * GEOIP, is counted in left.
     */
    private val CLASH = mapOf(
        "DOMAIN" to "domain", "DOMAIN-SUFFIX" to "suffix", "DOMAIN-KEYWORD" to "keyword",
        "IP-CIDR" to "cidr", "IP-CIDR6" to "cidr", "PROCESS-NAME" to "program",
        "DST-PORT" to "port",
    )

    // 像 Clash 配置的——有 rules 或 proxy-groups 段就按整份配置读
    private val PROFILE = Regex("(?m)^(rules|proxy-groups)\\s*:")

    // 规则目标不是代理组时，名字里带这些叫法的当直连 / 拦截
    private val DIRECT_NAMES = listOf("直连", "Direct")
    private val BLOCK_NAMES = listOf("拦截", "净化", "Reject", "AdBlock")

    /**
     * kinds is the set of Rule kinds the caller accepts; entries of any other kind are counted in
     * left, not kept.
     */
    fun read(text: String, kinds: Set<String>): Read {
        val sink = Sink(kinds)
        // 去掉开头的 BOM
        val trimmed = text.trim().removePrefix("\uFEFF")
        /**
         * If the text parses as JSON, only the v2ray path runs, even when it finds no rules; the
         * Clash reader is tried only when parsing throws.
         */
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            // { / [ 开头的先当 JSON 读，读不成再按 Clash 走
            runCatching { Json.parseToJsonElement(trimmed) }.onSuccess { v2ray(it, sink); return sink.read() }
        }

        // 组名 → 组内成员，用来把指向代理组的规则追到固定动作
        val profile = if (PROFILE.containsMatchIn(text)) ClashProxies.load(text) else null
        /**
         * Maps each group name to its member names as strings; groups without a name are dropped,
         * and with a repeated name toMap keeps the last one.
         */
        val groups = (profile?.get("proxy-groups") as? List<*>).orEmpty()
            .mapNotNull { it as? Map<*, *> }
            .mapNotNull { group -> (group["name"]?.toString() ?: return@mapNotNull null) to
                (group["proxies"] as? List<*>).orEmpty().mapNotNull { it?.toString() } }.toMap()
        // 有 rules 段就用它；否则把整段文本逐行当规则读（去注释、去列表前缀和引号）
        val lines = (profile?.get("rules") as? List<*>)?.mapNotNull { it?.toString()?.trim() }
            ?: text.lines().map { it.substringBefore('#').trim().removePrefix("- ").trim().trim('\'', '"') }
        /**
         * Example: "DOMAIN-SUFFIX,example.com,Proxy" yields a suffix rule, while section headers
         * ending in ':' and lines without a comma are skipped without being counted.
         */
        for (line in lines) {
            if (line.isEmpty()) continue
            if (line.endsWith(":") || !line.contains(',')) continue
            val p = line.split(',').map { it.trim() }
            val type = p[0].uppercase()
            // Catch-all rules are dropped silently, so they never raise left.
            if (type == "MATCH" || type == "FINAL") continue
            // A two-field line such as "DOMAIN,example.com" has no target and counts as skipped.
            if (p.size < 3) { sink.left++; continue }
            // Only the third field is used as the target; trailing options such as no-resolve are
            // ignored.
            val action = action(p[2], groups)
            // GEOSITE and GEOIP become set rules named in lowercase, so "GEOSITE,CN,..." becomes
            // geosite-cn.
            when (type) {
                "GEOSITE" -> sink.add("set", "geosite-${p[1].lowercase()}", action)
                "GEOIP" -> sink.add("set", "geoip-${p[1].lowercase()}", action)
                else -> CLASH[type]?.let { sink.add(it, p[1], action) } ?: { sink.left++ }()
            }
        }
        return sink.read()
    }

    /**
     * Order matters: a fixed verdict reached through groups wins, name aliases apply only to
     * targets that are not groups, and countries come before the "proxy" default.
     */
    private fun action(target: String, groups: Map<String, List<String>>): String {
        fixed(target, groups)?.let { return it }
        // 不是代理组的目标，先按名字认出直连 / 拦截
        if (target !in groups) {
            // Direct aliases are checked before block aliases, so a name that matches both becomes
            // direct.
            if (DIRECT_NAMES.any { aliasRegex(it).containsMatchIn(target) }) return "direct"
            if (BLOCK_NAMES.any { aliasRegex(it).containsMatchIn(target) }) return "block"
        }
        // 名字里能认出国家的，按该国出口走
        Countries.of(target)?.let { c -> Rules.through(c.code)?.let { return it } }
        return "proxy"
    }

    /** 固定动作（REJECT / DIRECT）；代理组就沿首个成员往下追，最多追 4 层 */
    private fun fixed(target: String, groups: Map<String, List<String>>, depth: Int = 0): String? =
        when (target.uppercase()) {
            "REJECT", "REJECT-TINYGIF", "REJECT-DROP" -> "block"
            "DIRECT" -> "direct"
            else -> if (depth < 4) groups[target]?.firstOrNull()?.let { fixed(it, groups, depth + 1) } else null
        }

    /**
     * Shared accumulator for both formats; left counts every entry that does not become a rule.
     */
    private class Sink(val kinds: Set<String>) {
        val rules = mutableListOf<Rule>()
        var left = 0
        var ads = false
        fun add(kind: String, text: String, action: String) {
            // 拦广告的整包规则不落成单条，改成打开广告拦截
            if (kind == "set" && text == "geosite-category-ads-all" && action == "block") {
                ads = true; return
            }
            // 不收 program 但收 app 时，不像程序名的当应用名
            val k = if (kind == "program" && kind !in kinds && "app" in kinds && !Names.isProgram(text)) "app" else kind
            val v = if (k in kinds) Rules.value(k, text) else null
            // Both a disallowed kind and a value that Rules.value rejects end up here.
            if (v == null) { left++; return }
            rules.add(Rule(k, v, action))
        }

        /**
         * Repeated rules are collapsed by distinct, but left is not reduced for them.
         */
        fun read(): Read = Read(rules.distinct(), left, ads)
    }

    /** V2ray / Xray 的路由规则：顶层数组、顶层 rules，或 routing.rules */
    private fun v2ray(json: JsonElement, sink: Sink) {
        val rules = when (json) {
            is JsonArray -> json
            is JsonObject -> json["rules"] as? JsonArray ?: (json["routing"] as? JsonObject)?.get("rules") as? JsonArray
            else -> null
        } ?: return
        for (el in rules) {
            val r = el as? JsonObject ?: continue
            // Only an explicit false skips a rule; a missing or non-boolean enabled keeps it.
            if ((r["enabled"] as? JsonPrimitive)?.booleanOrNull == false) continue
            val tag = ((r["outboundTag"] ?: r["balancerTag"]) as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            // Example: tag "JP-out" matches no country name, the regex captures "JP", and byCode
            // resolves it; when Rules.through yields null, the action stays "proxy".
            val action = when (tag.lowercase()) {
                "direct" -> "direct"
                "reject", "blocked", "block" -> "block"
                else -> (Countries.of(tag) ?: Regex("^([A-Za-z]{2})-out$").matchEntire(tag)?.groupValues?.get(1)
                    ?.let(Countries::byCode))?.let { Rules.through(it.code) } ?: "proxy"
            }
            var anyEntry = false
            for (t in texts(r, "domain")) {
                anyEntry = true
                val (pre, rest) = if (':' in t) t.substringBefore(':').lowercase() to t.substringAfter(':') else "" to t
                when (pre) {
                    "geosite" -> sink.add("set", "geosite-${rest.lowercase()}", action)
                    "domain" -> sink.add("suffix", rest, action)
                    "keyword" -> sink.add("keyword", rest, action)
                    "full" -> sink.add("domain", rest, action)
                    "" -> sink.add("keyword", rest, action)
                    else -> sink.left++ // 其他前缀（如 regexp:）不翻
                }
            }
            for (t in texts(r, "ip")) {
                anyEntry = true
                when {
                    // geoip:private is matched case-insensitively and counted as skipped, not
                    // turned into a set.
                    t.equals("geoip:private", true) -> sink.left++
                    t.startsWith("geoip:", true) -> sink.add("set", "geoip-${t.substringAfter(':').lowercase()}", action)
                    else -> sink.add("cidr", t, action)
                }
            }
            for (p in texts(r, "port")) { anyEntry = true; sink.add("port", p, action) }
            // 带路径就只取文件名
            for (p in texts(r, "process")) { anyEntry = true; sink.add("program", p.substringAfterLast('\\').substringAfterLast('/'), action) }
            // A rule with no domain, ip, port or process entries counts once as skipped.
            if (!anyEntry) sink.left++
        }
    }

    /** 字段可以是数组，也可以是逗号分隔的单个字符串——拍平成一列 */
    private fun texts(r: JsonObject, key: String): List<String> = when (val v = r[key]) {
        is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }
        is JsonPrimitive -> v.contentOrNull?.split(',')?.map { it.trim() }?.filter(String::isNotEmpty).orEmpty()
        else -> emptyList()
    }
}
