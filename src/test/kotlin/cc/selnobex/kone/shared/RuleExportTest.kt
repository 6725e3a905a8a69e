/*
 * Checks that RuleExport.write and RuleImport.read invert each other. The rules cover every rule
 * kind plus one country route for each entry of Countries.all. They are read back under
 * Rules.WINDOWS with nothing left out.
 */
package cc.selnobex.kone.shared

import kotlin.test.Test
import kotlin.test.assertEquals

class RuleExportTest {
    @Test
    fun `exported rules import back as the same rules`() {
        val rules = listOf(
            Rule("domain", "www.example.com", "direct"),
            Rule("suffix", "example.org", "proxy"),
            Rule("keyword", "ads", "block"),
            Rule("cidr", "2001:db8::/32", "proxy"),
            Rule("program", "Game.exe", "direct"),
            Rule("port", "8000-9000", "proxy"),
            Rule("set", "geosite-netflix", "proxy"),
            Rule("set", "geoip-cn", "direct"),
        ) + Countries.all.map { Rule("suffix", "${it.code.lowercase()}.example.com", Rules.through(it.code)!!) }
        val text = RuleExport.write(rules)
        // The fourth line shows that an IPv6 range is written as IP-CIDR6 and that proxy is
        // written as PROXY.
        assertEquals("IP-CIDR6,2001:db8::/32,PROXY", text.lines()[3])
        assertEquals(RuleImport.Read(rules, 0), RuleImport.read(text, Rules.WINDOWS))
    }
}
