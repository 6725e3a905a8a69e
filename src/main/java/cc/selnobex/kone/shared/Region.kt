/*
 * Turns a region string into suggested direct DNS upstreams and check targets. Any value other
 * than "global" counts as china. The names from directPresets are keys of DIRECT, and
 * directDefault equals the DIRECT address of each region's first preset.
 */
package cc.selnobex.kone.shared

/**
 * 地区 → 建议值的纯映射，平台无关。
 *
 * 「你在国内还是国外」这一个事实，决定了两处建议：直连 DNS 的上游优先选谁，
 * 以及默认提供哪些延迟检测站点。
 */
object Region {
    /**
     * china compares against the literal "global", so GLOBAL must keep that same value.
     */
    const val CHINA = "china"
    const val GLOBAL = "global"

    /** 任何非 `global` 的值都当国内。 */
    fun china(region: String): Boolean = region != "global"

    /** 规整为 `china`/`global`，未识别一律 `china`。 */
    fun clean(region: String): String = if (china(region)) CHINA else GLOBAL

    /**
     * 直连 DNS 的可选预设。国内把国内 DNS（阿里/腾讯）排前；国外只给国际的。
     */
    val DIRECT: LinkedHashMap<String, String> = linkedMapOf(
        "alidns" to "223.5.5.5",
        "dnspod" to "119.29.29.29",
        "cloudflare" to "1.1.1.1",
        "google" to "8.8.8.8",
        "quad9" to "9.9.9.9",
    )

    /** 地区决定下来时可选的预设名顺序。 */
    fun directPresets(region: String): List<String> =
        if (china(region)) listOf("alidns", "dnspod", "cloudflare", "google", "quad9")
        else listOf("cloudflare", "google", "quad9")

    /** 地区决定的默认直连上游（国内 223.5.5.5 / 国外 1.1.1.1）。 */
    fun directDefault(region: String): String = if (china(region)) "223.5.5.5" else "1.1.1.1"

    /**
     * Returns display name and URL pairs: four in all, with the fourth chosen by region.
     */
    fun checkSites(region: String): List<Pair<String, String>> {
        // 三个国际站，再加一个按地区挑的站。
        val base = listOf(
            "Google" to "https://www.gstatic.com/generate_204",
            "GitHub" to "https://github.com",
            "YouTube" to "https://www.youtube.com",
        )
        val regional = if (china(region)) listOf("Baidu" to "https://www.baidu.com")
        else listOf("Wikipedia" to "https://www.wikipedia.org")
        // The regional site is always last, after the three fixed ones.
        return base + regional
    }

    fun checkNames(region: String): List<String> =
        if (china(region)) listOf("www.qq.com", "www.google.com")
        else listOf("www.cloudflare.com", "www.google.com")
}
