/*
 * Checks SubscriptionContent.read on three body formats: a sing-box profile, a Clash profile and a
 * list of share links. Each result gives the usable nodes as outbound objects, the number refused
 * and one refusal message. A body with nothing usable gives no nodes and a reason.
 */
package cc.selnobex.kone.shared

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

class SubscriptionContentTest {
    /**
     * Null when the key is absent, and the string content otherwise.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    @Test
    fun `a sing-box profile keeps its usable proxies under their own tags`() {
        // A 70-character tag, longer than the 64 characters the result cuts it to.
        val relay = "r".repeat(70)
        // direct is dropped without being counted. The second Tokyo becomes Tokyo 2. The detour to
        // nowhere and the outbound with certificate_path are the two refused.
        val read = SubscriptionContent.read("""{"outbounds":[
            {"type":"direct","tag":"direct"},
            {"type":"trojan","tag":"Tokyo","server":"a.example.com","server_port":443,"password":"p"},
            {"type":"trojan","tag":"Tokyo","server":"b.example.com","server_port":443,"password":"p","detour":"$relay"},
            {"type":"socks","tag":"$relay","server":"c.example.com","server_port":1080},
            {"type":"trojan","tag":"lost","server":"d.example.com","server_port":443,"password":"p","detour":"nowhere"},
            {"type":"trojan","tag":"file","server":"e.example.com","server_port":443,"password":"p",
             "tls":{"enabled":true,"certificate_path":"ca.pem"}}]}""")
        assertEquals(listOf("Tokyo", "Tokyo 2", relay.take(64)), read.nodes.map { it.text("tag") })
        // The chain follows its hop to the tag the hop now carries.
        assertEquals(relay.take(64), read.nodes[1].text("detour"))
        // The two refused outbounds, lost and file, share the single refusal message.
        assertEquals(2, read.refused)
        assertEquals("Some nodes in the subscription cannot be used", read.refusal)
    }

    @Test
    fun `a Clash profile is read through its proxies`() {
        // Type ss maps to shadowsocks, and the cipher is lowercased into method. wireguard is
        // refused.
        val read = SubscriptionContent.read("""
            proxies:
              - {name: HK, type: ss, server: s.example.com, port: 8388, cipher: AES-128-GCM, password: pw}
              - {name: WG, type: wireguard, server: w.example.com, port: 51820}
        """.trimIndent())
        assertEquals(listOf("HK"), read.nodes.map { it.text("tag") })
        // The port is read through text, so the number 8388 compares as the string "8388".
        assertEquals(listOf("shadowsocks", "aes-128-gcm", "8388"),
            listOf("type", "method", "server_port").map { read.nodes[0].text(it) })
        assertEquals(1, read.refused)
        assertEquals("sing-box does not support this kind of proxy.", read.refusal)
    }

    @Test
    fun `share links are read one by one`() {
        // The vless link has no security and is refused. The third link has no name after # and is
        // expected to be named Node 2.
        val read = SubscriptionContent.read(
            "trojan://pw@t.example.com#T\nvless://b831381d-6324-4d53-ad4f-8cda48b30811@v.example.com\n" +
                "trojan://pw@u.example.com\n",
        )
        assertEquals(listOf("T", "Node 2"), read.nodes.map { it.text("tag") })
        assertEquals(1, read.refused)
        assertEquals("VLESS links require TLS or Reality encryption.", read.refusal)
    }

    @Test
    fun `a body with nothing usable is refused`() {
        // Truncated JSON reports invalid JSON. An empty Clash proxy list and an HTML page both
        // report that no nodes were found.
        mapOf(
            "{\"outbounds\": [" to "The subscription is not valid JSON",
            "proxies: []" to "No nodes found in the subscription",
            "<html>not here</html>" to "No nodes found in the subscription",
        ).forEach { (body, reason) ->
            val read = SubscriptionContent.read(body)
            // Wrapping both values in one list checks the nodes and the message in a single
            // assertion, with the body as its message.
            assertEquals(listOf(emptyList<JsonObject>(), reason), listOf(read.nodes, read.refusal), body)
        }
    }
}
