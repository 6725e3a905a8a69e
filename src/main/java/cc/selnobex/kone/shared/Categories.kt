/*
 * Holds a fixed, read-only catalogue of rule-set categories and two lookups over it. Each entry
 * pairs a rule-set tag with a display title and one of three group labels. title maps a tag back
 * to its entry's label by scanning the list, and url builds the download address for a tag from
 * its prefix alone, without consulting the list.
 */
package cc.selnobex.kone.shared

/**
 * A Kotlin object, so the list below is built once on first access and shared by every caller.
 */
object Categories {
    /**
     * The three group labels are plain strings, and each entry's group field holds one of them, so
     * grouping compares exact text.
     */
    const val SERVICES = "Services"
    const val WEBSITES = "Websites"
    const val REGIONS = "Regions"

    /** Quick-select rule-set categories, grouped by [SERVICES], [WEBSITES] and [REGIONS]. */
    val ALL =
        listOf(
            Category("geosite-netflix", "Netflix", SERVICES),
            Category("geosite-youtube", "YouTube", SERVICES),
            Category("geosite-disney", "Disney+", SERVICES),
            Category("geosite-hbo", "HBO", SERVICES),
            Category("geosite-primevideo", "Prime Video", SERVICES),
            Category("geosite-spotify", "Spotify", SERVICES),
            Category("geosite-twitch", "Twitch", SERVICES),
            Category("geosite-tiktok", "TikTok", SERVICES),
            Category("geosite-telegram", "Telegram", SERVICES),
            Category("geosite-whatsapp", "WhatsApp", SERVICES),
            Category("geosite-discord", "Discord", SERVICES),
            Category("geosite-twitter", "X (Twitter)", SERVICES),
            Category("geosite-facebook", "Facebook", SERVICES),
            Category("geosite-instagram", "Instagram", SERVICES),
            Category("geosite-openai", "OpenAI", SERVICES),
            Category("geosite-category-ai-!cn", "AI services", SERVICES),
            Category("geosite-google", "Google", WEBSITES),
            Category("geosite-github", "GitHub", WEBSITES),
            Category("geosite-microsoft", "Microsoft", WEBSITES),
            Category("geosite-apple", "Apple", WEBSITES),
            Category("geosite-amazon", "Amazon", WEBSITES),
            Category("geosite-paypal", "PayPal", WEBSITES),
            Category("geosite-steam", "Steam", WEBSITES),
            Category("geosite-category-games", "Games", WEBSITES),
            Category("geosite-category-dev", "Developer sites", WEBSITES),
            Category("geosite-category-scholar-!cn", "Scholarly sites", WEBSITES),
            Category("geosite-category-media", "News and media", WEBSITES),
            Category("geosite-category-social-media-!cn", "Social media", WEBSITES),
            Category("geosite-bilibili", "Bilibili", WEBSITES),
            Category("geosite-geolocation-!cn", "Sites outside China", WEBSITES),
            Category("geoip-us", "United States", REGIONS),
            Category("geoip-jp", "Japan", REGIONS),
            Category("geoip-hk", "Hong Kong", REGIONS),
            Category("geoip-sg", "Singapore", REGIONS),
            Category("geoip-tw", "Taiwan", REGIONS),
            Category("geoip-kr", "South Korea", REGIONS),
            Category("geoip-gb", "United Kingdom", REGIONS),
            Category("geoip-de", "Germany", REGIONS),
        )

    /** Display title for a rule-set tag (e.g. "geosite-youtube" → "YouTube"); null if not a known category. */
    fun title(name: String): String? = ALL.firstOrNull { it.name == name }?.title

    /** Upstream is SagerNet's `rule-set` branch: geoip lists live in sing-geoip, the rest in sing-geosite. */
    fun url(name: String): String {
        // Only the prefix picks the repository: "geoip-jp" goes to sing-geoip, while
        // "geosite-category-dev" and any name lacking that prefix, even one absent from ALL, goes
        // to sing-geosite.
        val repo = if (name.startsWith("geoip-")) "sing-geoip" else "sing-geosite"
        // The name is inserted verbatim, without encoding, so a tag such as
        // "geosite-geolocation-!cn" keeps its "!" and the path ends in
        // "geosite-geolocation-!cn.srs".
        return "https://raw.githubusercontent.com/SagerNet/$repo/rule-set/$name.srs"
    }
}
