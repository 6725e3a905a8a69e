/*
 * Round-trips node drafts through NodeForm. For each type in NodeForm.TYPES, build turns a
 * NodeDraft into a sing-box outbound. read then turns that outbound, minus its tag, back into a
 * draft that must equal the first. Build failures come back inside a Result, and getOrThrow or
 * exceptionOrNull reads them.
 */
package cc.selnobex.kone.node

import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class NodeFormTest {
    private val id = "b831381d-6324-4d53-ad4f-8cda48b30811"
    private val base = NodeDraft(name = "Tokyo", server = "node.example.com", port = "8443")
    /**
     * One draft per type, each a copy of base with the fields that type uses. If TYPES lists a
     * type with no draft here, getValue throws and the test fails.
     */
    private val drafts = mapOf(
        "vless" to base.copy(uuid = id, flow = "xtls-rprx-vision", security = "reality", sni = "www.example.org",
            fingerprint = "firefox", publicKey = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8", shortId = "0a1b"),
        "vmess" to base.copy(type = "vmess", uuid = id, vmessEncryption = "auto", sni = "cdn.example.com",
            alpn = "h2,http/1.1", transport = "ws", host = "cdn.example.com", path = "/ws"),
        "trojan" to base.copy(type = "trojan", password = "pa ss", insecure = true, transport = "grpc", serviceName = "svc"),
        "shadowsocks" to base.copy(type = "shadowsocks", password = "secret", cipher = "aes-256-gcm",
            plugin = "obfs-local", pluginOptions = "obfs=http;obfs-host=example.com"),
        "hysteria2" to base.copy(type = "hysteria2", password = "pw", hops = "20000-30000,40000",
            obfsPassword = "ob", up = "50", down = "200"),
        "tuic" to base.copy(type = "tuic", uuid = id, password = "pw", alpn = "h3", congestion = "bbr", udpRelay = "quic"),
        "anytls" to base.copy(type = "anytls", password = "pw", fingerprint = "chrome"),
        "socks" to base.copy(type = "socks", username = "me", password = "pw"),
        "http" to base.copy(type = "http", username = "me", password = "pw", security = "none"),
    )

    @Test
    fun `each type's draft becomes an outbound and reads back the same`() {
        for ((type, _) in NodeForm.TYPES) {
            val draft = drafts.getValue(type)
            val outbound = NodeForm.build(draft).getOrThrow()
            // The tag is removed before reading and the name is passed on its own, as Tokyo, which
            // matches base's name. The type is the assertion message.
            assertEquals(draft, NodeForm.read(JsonObject(outbound - "tag"), "Tokyo"), type)
        }
    }

    @Test
    fun `a draft without a server is refused with a message`() {
        // A server made only of a space counts as missing, so blank text is treated like empty
        // text.
        val built = NodeForm.build(drafts.getValue("trojan").copy(server = " "))
        assertEquals("Enter the server address", built.exceptionOrNull()?.message)
    }
}
