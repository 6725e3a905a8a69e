/*
 * Feeds RuleImport.read two foreign formats: a Clash profile and a v2rayN routing JSON. It checks
 * the rules kept for Windows, the count of entries left out, and whether an ad-blocking set was
 * seen.
 */
package cc.selnobex.kone.shared

import kotlin.test.Test
import kotlin.test.assertEquals

class RuleImportTest {
    /**
     * The way a rule takes to route through Japan. If Rules.through does not know JP, the !!
     * throws.
     */
    private val jp = Rules.through("JP")!!

    @Test
    fun `Clash rules are read with their groups followed`() {
        // Targets are followed through proxy-groups: Domestic resolves to direct, and the Japan
        // url-test group resolves to the JP way. The names 直连 and 广告拦截 are expected to map to
        // direct and block.
        val read = RuleImport.read("""
            proxy-groups:
              - {name: Domestic, type: select, proxies: [DIRECT, Proxy]}
              - {name: 🇯🇵 Japan, type: url-test, proxies: [jp1]}
            rules:
              - DOMAIN-SUFFIX,baidu.com,Domestic
              - DOMAIN-KEYWORD,Anime,🇯🇵 Japan
              - IP-CIDR,10.1.2.3/8,直连
              - PROCESS-NAME,Telegram.exe,广告拦截
              - PROCESS-NAME,org.telegram.messenger,Proxy
              - GEOSITE,Category-Ads-All,REJECT
              - GEOIP,CN,DIRECT
              - DST-PORT,8080,Proxy
              - URL-REGEX,^http://,REJECT
              - DOMAIN,only-two.example.com
              - MATCH,Proxy
        """.trimIndent(), Rules.WINDOWS)
        assertEquals(listOf(
            Rule("suffix", "baidu.com", "direct"),
            Rule("keyword", "anime", jp),
            Rule("cidr", "10.0.0.0/8", "direct"),
            Rule("program", "Telegram.exe", "block"),
            Rule("set", "geoip-cn", "direct"),
            Rule("port", "8080", "proxy"),
        ), read.rules)
        // Left out: the Android package, the unknown type and the line without a target.
        assertEquals(3, read.left)
        assertEquals(true, read.blockAds)
    }

    @Test
    fun `v2rayN routing rules are read`() {
        // Values carry prefixes: geosite: becomes a set, domain: a suffix, full: an exact domain
        // and keyword: a keyword. A comma-separated string is split, and a process path keeps only
        // its file name. The disabled rule is skipped without being counted. The expected order
        // puts port before program, though the input names the process first.
        val read = RuleImport.read("""{"routing":{"rules":[
            {"outboundTag":"direct","domain":["geosite:cn","domain:example.cn","full:www.example.com","regexp:.*\\.ru${'$'}"]},
            {"outboundTag":"block","ip":["geoip:private","203.0.113.0/24"]},
            {"outboundTag":"JP-out","domain":"keyword:anime, manga"},
            {"outboundTag":"proxy","process":["C:\\Apps\\Game.exe"],"port":"443"},
            {"outboundTag":"direct","enabled":false,"domain":["skipped.example.com"]},
            {"outboundTag":"direct","network":"udp"}]}}""", Rules.WINDOWS)
        assertEquals(listOf(
            Rule("set", "geosite-cn", "direct"),
            Rule("suffix", "example.cn", "direct"),
            Rule("domain", "www.example.com", "direct"),
            Rule("cidr", "203.0.113.0/24", "block"),
            Rule("keyword", "anime", jp),
            Rule("keyword", "manga", jp),
            Rule("port", "443", "proxy"),
            Rule("program", "Game.exe", "proxy"),
        ), read.rules)
        // Left out: regexp:, geoip:private and the rule that names nothing to match.
        assertEquals(3, read.left)
        // No ad set is named, so blockAds is expected to be false.
        assertEquals(false, read.blockAds)
    }
}
