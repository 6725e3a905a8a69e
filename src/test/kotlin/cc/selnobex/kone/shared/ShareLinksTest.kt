/*
 * Checks ShareLinks. parse turns one share link into a node with a display name and a sing-box
 * outbound as a JSON object. findAll pulls distinct links out of a plain or base64 list. A
 * malformed link raises a ShareLinkException whose message is the reason.
 */
package cc.selnobex.kone.shared

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ShareLinksTest {
    private val id = "b831381d-6324-4d53-ad4f-8cda48b30811"
    private val key = "jNXHt1yRo0vDuchQlIP6Z0ZvjT3KtzVI-T4E7RoLJS0"
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun `a link becomes its sing-box outbound`() {
        // The link has an uppercase UUID, a bracketed IPv6 host, a Reality key and a
        // percent-encoded ws path holding ?ed=. The name after # has surrounding spaces and a tab
        // inside.
        val node = ShareLinks.parse(
            "vless://${id.uppercase()}@[2001:db8::2]:8443?security=reality&pbk=$key&sid=ab" +
                "&type=ws&host=cdn.example.com&path=%2Fws%3Fed%3D1024#%20Home%09Node ",
        )
        // The name is trimmed, and the encoded tab between the words becomes a single space.
        assertEquals("Home Node", node.name)
        val out = node.outbound
        // Every parsed outbound takes ShareLinks.NODE_TAG as its tag. The port is a number and the
        // UUID is lowercased.
        assertEquals(listOf("vless", ShareLinks.NODE_TAG, "2001:db8::2", 8443, id),
            listOf("type", "tag", "server", "server_port", "uuid").map(out::get))
        val tls = out.getJSONObject("tls")
        // With no sni, the server address becomes the TLS server name. With no fp, the fingerprint
        // defaults to chrome.
        assertEquals("2001:db8::2", tls.getString("server_name"))
        assertEquals(key, tls.getJSONObject("reality").getString("public_key"))
        assertEquals("chrome", tls.getJSONObject("utls").getString("fingerprint"))
        val ws = out.getJSONObject("transport")
        // The ed=1024 query is moved out of the path into max_early_data, and host becomes the
        // Host header.
        assertEquals(listOf("/ws", 1024, "cdn.example.com"),
            listOf(ws["path"], ws["max_early_data"], ws.getJSONObject("headers")["Host"]))
    }

    @Test
    fun `links are found in plain or base64 lists`() {
        val trojan = "trojan://pw@t.example.com:443#T"
        // The http line is not a share link, and the repeated trojan link is kept only once.
        val list = "http://example.com/\n$trojan\n$trojan\n"
        assertEquals(listOf(trojan), ShareLinks.findAll(list))
        assertEquals(listOf(trojan), ShareLinks.findAll(b64(list)))
    }

    @Test
    fun `malformed links are refused with the reason`() {
        // Each reason is the exact message text. The cases include a missing security, a port
        // above 65535, a percent-encoded second sni, a vmess body with no port, and an unknown
        // scheme.
        mapOf(
            "vless://$id@h.example.com?type=tcp" to "VLESS links require TLS or Reality encryption.",
            "vless://not-a-uuid@h.example.com?security=tls" to "Invalid user ID in the link",
            "vless://$id@h.example.com?security=reality&pbk=short" to "Invalid Reality public key format",
            "trojan://pw@h.example.com:70000" to "Invalid link port",
            "trojan://pw@h.example.com?sni=a&%73ni=b" to "The link contains duplicate parameters.",
            "trojan://pw@h.example.com?type=kcp" to "The link uses a transport unsupported by sing-box.",
            "ss://" + b64("aes-128-gcm:") + "@h.example.com:8388" to "The link has no password.",
            "vmess://" + b64("""{"add":"h.example.com","id":"$id"}""") to "Invalid link port",
            "hy2://pw@h.example.com?obfs=xor" to "Hysteria2 supports only salamander obfuscation.",
            "socks://h.example.com:1080" to "Unrecognized link",
        ).forEach { (link, reason) ->
            assertEquals(reason, assertFailsWith<ShareLinkException>(link) { ShareLinks.parse(link) }.message, link)
        }
    }
}
