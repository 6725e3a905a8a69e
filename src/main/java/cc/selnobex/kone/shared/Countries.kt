/*
 * Holds a fixed table of countries and their alias words, and looks countries up by code, name,
 * alias match or search text. `country` builds each entry, `all` fixes the order that `byName` and
 * `search` follow, and `codeIndex` is derived from `all` once. `flagEmoji` and `aliasRegex` are
 * top-level helpers that take a two-letter code or an alias word.
 */
package cc.selnobex.kone.shared

object Countries {

    /**
     * Builds `words` as the code followed by the aliases, or the aliases alone when `codeIsAlias`
     * is false; for example, India's words do not include "IN".
     */
    private fun country(
        code: String,
        zh: String,
        en: String,
        vararg aliases: String,
        /** 是否把 ISO 2 代码本身也当作别名，默认是 */
        codeIsAlias: Boolean = true,
    ) = Country(
        code = code,
        zh = zh,
        en = en,
        words = (if (codeIsAlias) listOf(code) else emptyList()) + aliases,
    )


    /**
     * List order matters, because `byName` returns the first hit and `search` keeps this order.
     */
    val all: List<Country> = listOf(
        country("US", "美国", "United States",
            "USA", "America", "洛杉矶", "Los Angeles", "西雅图", "Seattle", "圣何塞", "San Jose",
            "纽约", "New York", "硅谷", "Silicon Valley", "芝加哥", "Chicago", "达拉斯", "Dallas",
            "迈阿密", "Miami", "凤凰城", "Phoenix", "弗吉尼亚", "Virginia", "阿什本", "Ashburn"),
        country("GB", "英国", "United Kingdom", "UK", "Britain", "England", "伦敦", "London", "曼彻斯特", "Manchester"),
        country("DE", "德国", "Germany", "法兰克福", "Frankfurt", "柏林", "Berlin", "慕尼黑", "Munich"),
        country("JP", "日本", "Japan", "东京", "Tokyo", "大阪", "Osaka", "名古屋", "Nagoya",
            "福冈", "Fukuoka", "札幌", "Sapporo", "埼玉", "Saitama"),
        country("SG", "新加坡", "Singapore", "狮城"),
        country("HK", "香港", "Hong Kong", "HongKong"),
        country("TW", "台湾", "Taiwan", "台北", "Taipei", "新北", "彰化", "Changhua"),
        country("KR", "韩国", "South Korea", "Korea", "首尔", "Seoul", "春川", "Chuncheon"),
        country("NL", "荷兰", "Netherlands", "阿姆斯特丹", "Amsterdam"),
        country("FR", "法国", "France", "巴黎", "Paris", "马赛", "Marseille"),
        country("CA", "加拿大", "Canada", "多伦多", "Toronto", "温哥华", "Vancouver", "蒙特利尔", "Montreal"),
        country("AU", "澳大利亚", "Australia", "澳洲", "悉尼", "Sydney", "墨尔本", "Melbourne"),
        country("RU", "俄罗斯", "Russia", "莫斯科", "Moscow", "圣彼得堡"),
        country("IN", "印度", "India", "孟买", "Mumbai", "班加罗尔", "Bangalore", codeIsAlias = false),
        country("BR", "巴西", "Brazil", "圣保罗", "Sao Paulo", "São Paulo"),
        country("TR", "土耳其", "Turkey", "Türkiye", "伊斯坦布尔", "Istanbul"),
        country("AE", "阿联酋", "United Arab Emirates", "UAE", "迪拜", "Dubai"),
        country("CH", "瑞士", "Switzerland", "苏黎世", "Zurich"),
        country("SE", "瑞典", "Sweden", "斯德哥尔摩", "Stockholm"),
        country("IT", "意大利", "Italy", "米兰", "Milan", codeIsAlias = false),
        country("ES", "西班牙", "Spain", "马德里", "Madrid"),
        country("PL", "波兰", "Poland", "华沙", "Warsaw"),
        country("FI", "芬兰", "Finland", "赫尔辛基", "Helsinki"),
        country("NO", "挪威", "Norway", "奥斯陆", "Oslo", codeIsAlias = false),
        country("IE", "爱尔兰", "Ireland", "都柏林", "Dublin"),
        country("AT", "奥地利", "Austria", "维也纳", "Vienna", codeIsAlias = false),
        country("BE", "比利时", "Belgium", "布鲁塞尔", "Brussels", codeIsAlias = false),
        country("DK", "丹麦", "Denmark", "哥本哈根", "Copenhagen"),
        country("PT", "葡萄牙", "Portugal", "里斯本", "Lisbon"),
        country("CZ", "捷克", "Czech", "布拉格", "Prague"),
        country("UA", "乌克兰", "Ukraine", "基辅", "Kyiv"),
        country("IL", "以色列", "Israel", "特拉维夫", "Tel Aviv"),
        country("ZA", "南非", "South Africa", "约翰内斯堡", "Johannesburg"),
        country("MX", "墨西哥", "Mexico"),
        country("AR", "阿根廷", "Argentina", "布宜诺斯艾利斯", "Buenos Aires"),
        country("CL", "智利", "Chile", "圣地亚哥", "Santiago"),
        country("TH", "泰国", "Thailand", "曼谷", "Bangkok"),
        country("VN", "越南", "Vietnam", "胡志明", "Ho Chi Minh", "河内", "Hanoi"),
        country("MY", "马来西亚", "Malaysia", "吉隆坡", "Kuala Lumpur", codeIsAlias = false),
        country("PH", "菲律宾", "Philippines", "马尼拉", "Manila"),
        country("ID", "印度尼西亚", "Indonesia", "印尼", "雅加达", "Jakarta", codeIsAlias = false),
        country("NZ", "新西兰", "New Zealand", "奥克兰", "Auckland"),
        country("MO", "澳门", "Macau", "Macao"),
        country("LU", "卢森堡", "Luxembourg"),
        country("RO", "罗马尼亚", "Romania", "布加勒斯特", "Bucharest"),
        country("HU", "匈牙利", "Hungary", "布达佩斯", "Budapest"),
        country("BG", "保加利亚", "Bulgaria", "索非亚", "Sofia"),
        country("KZ", "哈萨克斯坦", "Kazakhstan", "阿拉木图", "Almaty"),
        country("SA", "沙特", "Saudi Arabia", "利雅得", "Riyadh"),
        country("EG", "埃及", "Egypt", "开罗", "Cairo"),
        country("NG", "尼日利亚", "Nigeria", "拉各斯", "Lagos"),
        country("CN", "中国", "China", "回国"),
    )

    /**
     * `associateBy` keeps the last entry for a repeated key; every code in `all` is distinct.
     */
    private val codeIndex: Map<String, Country> = all.associateBy { it.code }

    /**
     * Uppercases the code before lookup, so "jp" finds Japan; a null or unknown code gives null.
     */
    fun byCode(code: String?): Country? = codeIndex[code?.uppercase()]

    /**
     * Returns null both when no country matches and when more than one does, so an ambiguous name
     * yields nothing.
     */
    fun of(name: String): Country? = all.singleOrNull { it.matches(name) }


    /**
     * After trimming, blank input returns null. The Chinese name and flag must match exactly,
     * while the English name ignores case.
     */
    fun byName(name: String): Country? {
        val n = name.trim()
        if (n.isEmpty()) return null
        return all.firstOrNull {
            it.zh == n || it.en.equals(n, ignoreCase = true) || it.flag == n
        }
    }


    /**
     * Blank input returns every country. Names match by substring but codes only as a whole, so
     * "us" returns United States, Australia, Russia and Austria, in that order.
     */
    fun search(query: String): List<Country> {
        val q = query.trim()
        if (q.isEmpty()) return all
        return all.filter {
            it.zh.contains(q) ||
                it.en.contains(q, ignoreCase = true) ||
                it.code.equals(q, ignoreCase = true)
        }
    }
}

/**
 * Maps each letter to a regional indicator symbol starting at U+1F1E6 for 'A'; "jp" becomes
 * U+1F1EF U+1F1F5. Any input that is not two letters gives an empty string.
 */
fun flagEmoji(code: String): String {
    val c = code.uppercase()
    if (c.length != 2 || c.any { it !in 'A'..'Z' }) return ""
    return c.map { String(Character.toChars(0x1F1E6 + it.code - 'A'.code)) }.joinToString("")
}

/**
 * Non-ASCII words match as a plain, case-sensitive substring. ASCII words cannot touch another
 * ASCII letter; digits and punctuation still count as boundaries.
 */
fun aliasRegex(word: String): Regex {
    val escaped = Regex.escape(word)
    if (!word.all { it.code < 0x80 }) return Regex(escaped)
    // All-caps words of up to three letters, such as "US" or "UAE", stay case-sensitive, while
    // longer ASCII words like "Tokyo" ignore case.
    val bare = word.length <= 3 && word.all { it in 'A'..'Z' }
    val options = if (bare) emptySet() else setOf(RegexOption.IGNORE_CASE)
    return Regex("(?<![A-Za-z])$escaped(?![A-Za-z])", options)
}
