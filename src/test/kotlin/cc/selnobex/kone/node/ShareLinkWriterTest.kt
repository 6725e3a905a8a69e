/*
 * Checks ShareLinkWriter.write, which turns an outbound and a name back into a share link. The
 * first test parses seven links with SubscriptionContent.read and writes each node back. Reading
 * the written links must then yield the same nodes. The second test expects null for trojan
 * outbounds that a link cannot express.
 */
package cc.selnobex.kone.node

import cc.selnobex.kone.shared.SubscriptionContent
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ShareLinkWriterTest {
    private val id = "b831381d-6324-4d53-ad4f-8cda48b30811"
    private val key = "jNXHt1yRo0vDuchQlIP6Z0ZvjT3KtzVI-T4E7RoLJS0"
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * One link per supported type. They cover Reality, a base64 vmess body, a percent-encoded
     * password and path, a bracketed IPv6 host with an extra port range, and plugin options.
     */
    private val links = listOf(
        "vless://$id@v.example.com:443?security=reality&sni=www.example.org&fp=firefox&pbk=$key&sid=0a1b" +
            "&flow=xtls-rprx-vision&type=grpc&serviceName=svc#VLESS%20%E6%9D%B1%E4%BA%AC",
        "vmess://" + b64("""{"v":"2","ps":"VMess","add":"m.example.com","port":"8443","id":"$id","aid":"0",""" +
            """"net":"ws","host":"cdn.example.com","path":"/ws?ed=2048","tls":"tls","alpn":"h2,http/1.1"}"""),
        "trojan://pa%20ss@t.example.com:443?allowInsecure=1&type=ws&host=cdn.example.com&path=%2Fws%3Fed%3D2048#Trojan",
        "ss://" + b64("aes-256-gcm:secret") + "@s.example.com:8388/?plugin=obfs-local%3Bobfs%3Dhttp#SS",
        "hysteria2://pw@[2001:db8::1]:443,20000-30000/?sni=h.example.com&obfs=salamander&obfs-password=ob&upmbps=50#Hy2",
        "tuic://$id:pw@u.example.com:443?congestion_control=bbr&udp_relay_mode=quic&alpn=h3#TUIC",
        "anytls://pw@a.example.com:443?sni=a.example.com&insecure=1#AnyTLS",
    )

    @Test
    fun `every type written back reads as the same node`() {
        // The links are joined by newlines, one link per line.
        val nodes = SubscriptionContent.read(links.joinToString("\n")).nodes
        assertEquals(
            listOf("vless", "vmess", "trojan", "shadowsocks", "hysteria2", "tuic", "anytls"),
            nodes.map { it["type"]!!.jsonPrimitive.content },
        )
        // As the node list exports them: the outbound without its tag, named by the tag.
        val written = nodes.map { node ->
            val tag = node["tag"]!!.jsonPrimitive.content
            // assertNotNull returns the link, so written holds strings. A null fails the test and
            // names the tag.
            assertNotNull(ShareLinkWriter.write(JsonObject(node - "tag"), tag), tag)
        }
        // Comparing the whole node lists checks types, tags and every field at once.
        assertEquals(nodes, SubscriptionContent.read(written.joinToString("\n")).nodes)
    }

    @Test
    fun `outbounds a link cannot carry give no link`() {
        fun trojan(extra: String) = Json.parseToJsonElement(
            """{"type":"trojan","server":"t.example.com","server_port":443,"password":"p"$extra}""",
        ).jsonObject
        // The tls object is what lets this trojan outbound be written. Without it, as the next
        // check shows, write returns null.
        val tls = ""","tls":{"enabled":true}"""
        assertNotNull(ShareLinkWriter.write(trojan(tls), "T"))
        assertNull(ShareLinkWriter.write(trojan(""), "no TLS"))
        // A detour, a quic transport and a missing server_port each make write return null as
        // well.
        assertNull(ShareLinkWriter.write(trojan("""$tls,"detour":"relay""""), "chained"))
        assertNull(ShareLinkWriter.write(trojan("""$tls,"transport":{"type":"quic"}"""), "transport"))
        assertNull(ShareLinkWriter.write(JsonObject(trojan(tls) - "server_port"), "no port"))
    }
}
