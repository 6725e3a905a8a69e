/*
 * Converts one outbound configuration, held as a JSON object, into a share URI string, or returns
 * null when the outbound cannot be expressed as one. write checks the fields every scheme shares
 * (no detour, a string server and a port), builds the host:port authority and then branches on
 * type. Most schemes put credentials before the '@' and gather query parameters into a map filled
 * by the security, quic and transport builders. vmess instead Base64-encodes a JSON object. A
 * required field missing inside an inline builder lambda makes write itself return null through a
 * non-local return.
 */
package cc.selnobex.kone.node

import java.net.URLEncoder
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

object ShareLinkWriter {
    fun write(outbound: JsonObject, name: String): String? {
        // An outbound that is chained through a detour cannot be written as a standalone link, so
        // it gets no link.
        if (outbound.text("detour") != null) return null
        val host = outbound.text("server") ?: return null
        val ports = (outbound["server_ports"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        // server_port wins if it reads as an integer. Otherwise the port comes from the first
        // server_ports entry, cut before ':', so "20000:30000" gives 20000. With neither, there is
        // no link.
        val port = outbound.int("server_port") ?: ports.firstOrNull()?.substringBefore(':')?.toIntOrNull() ?: return null
        // IPv6 literals contain ':' and are bracketed, so host "::1" with port 443 becomes
        // "[::1]:443".
        val authority = "${if (':' in host) "[$host]" else host}:$port"
        val tls = outbound["tls"] as? JsonObject
        // Every scheme except vmess carries the name in this fragment. vmess puts it in "ps"
        // inside its JSON.
        val fragment = "#${name.encode()}"
        return when (outbound.text("type")) {
            "anytls" -> "anytls://${(outbound.text("password") ?: return null).encode()}@$authority${query(buildMap {
                tls?.text("server_name")?.let { put("sni", it) }
                if (tls?.flag("insecure") == true) put("insecure", "1")
            })}$fragment"
            "hysteria2" -> "hysteria2://${(outbound.text("password") ?: return null).encode()}@$authority${query(buildMap {
                quic(tls)
                // Without an explicit server_port the first range already supplies the port.
                val hops = ports.map { it.replace(':', '-') }.let { if (outbound["server_port"] == null) it.drop(1) else it }
                if (hops.isNotEmpty()) put("mport", hops.joinToString(","))
                val obfs = outbound["obfs"] as? JsonObject
                if (obfs != null) {
                    put("obfs", obfs.text("type") ?: return null)
                    put("obfs-password", obfs.text("password") ?: return null)
                }
                outbound.int("up_mbps")?.let { put("upmbps", it.toString()) }
                outbound.int("down_mbps")?.let { put("downmbps", it.toString()) }
            })}$fragment"
            "tuic" -> "tuic://${(outbound.text("uuid") ?: return null).encode()}:${(outbound.text("password") ?: return null).encode()}@$authority${query(buildMap {
                quic(tls)
                outbound.text("congestion_control")?.let { put("congestion_control", it) }
                outbound.text("udp_relay_mode")?.let { put("udp_relay_mode", it) }
            })}$fragment"
            "trojan" -> "trojan://${(outbound.text("password") ?: return null).encode()}@$authority${query(buildMap {
                security(tls) ?: return null
                transport(outbound["transport"] as? JsonObject) ?: return null
            })}$fragment"
            "vless" -> "vless://${(outbound.text("uuid") ?: return null).encode()}@$authority${query(buildMap {
                put("encryption", "none")
                outbound.text("flow")?.let { put("flow", it) }
                security(tls) ?: return null
                transport(outbound["transport"] as? JsonObject) ?: return null
            })}$fragment"
            "vmess" -> vmess(outbound, host, port, name, tls)
            "shadowsocks" -> {
                // method is required, but a missing password leaves "method:" with an empty part
                // after the colon.
                val auth = "${(outbound.text("method") ?: return null)}:${outbound.text("password").orEmpty()}"
                // Uses the URL-safe alphabet with padding stripped, unlike the standard padded
                // encoder in vmess.
                val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(auth.toByteArray())
                // plugin_opts is appended after ';' only when plugin is present. The pair is
                // percent-encoded as one value, and the empty result drops the "/?plugin=" part
                // entirely.
                val plugin = outbound.text("plugin")?.let { listOfNotNull(it, outbound.text("plugin_opts")).joinToString(";") }?.let { "?plugin=${it.encode()}" }.orEmpty()
                "ss://$encoded@$authority${if (plugin.isEmpty()) "" else "/$plugin"}$fragment"
            }
            else -> null
        }
    }

    /**
     * Returns Unit on success and null on failure, so callers can write "?: return null". TLS that
     * is absent or not enabled, or reality without public_key, yields null. Trojan and vless
     * therefore require TLS.
     */
    private fun MutableMap<String, String>.security(tls: JsonObject?): Unit? {
        if (tls?.flag("enabled") != true) return null
        val reality = tls["reality"] as? JsonObject
        put("security", if (reality?.flag("enabled") == true) "reality" else "tls")
        tls.text("server_name")?.let { put("sni", it) }
        (tls["utls"] as? JsonObject)?.text("fingerprint")?.let { put("fp", it) }
        // Reality adds pbk on top of the sni and fp already set. An empty short_id is skipped
        // rather than sent as "sid=".
        if (reality?.flag("enabled") == true) {
            put("pbk", reality.text("public_key") ?: return null)
            reality.text("short_id")?.takeIf { it.isNotEmpty() }?.let { put("sid", it) }
        }
        tls.alpn()?.let { put("alpn", it) }
        // The TCP schemes spell this flag allowInsecure, while quic uses insecure.
        if (tls.flag("insecure") == true) put("allowInsecure", "1")
        return Unit
    }

    /**
     * The QUIC schemes run over TLS regardless of enabled, so there is no enabled check and no
     * security key here.
     */
    private fun MutableMap<String, String>.quic(tls: JsonObject?) {
        tls?.text("server_name")?.let { put("sni", it) }
        if (tls?.flag("insecure") == true) put("insecure", "1")
        tls?.alpn()?.let { put("alpn", it) }
    }

    /**
     * Gives null for a missing or empty array, so no empty alpn parameter is written.
     * ["h2","http/1.1"] becomes "h2,http/1.1".
     */
    private fun JsonObject.alpn() = (this["alpn"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.takeIf(List<String>::isNotEmpty)?.joinToString(",")

    /**
     * No transport object means plain tcp. An unrecognised transport type returns null, which
     * aborts the whole link.
     */
    private fun MutableMap<String, String>.transport(transport: JsonObject?): Unit? {
        if (transport == null) {
            put("type", "tcp")
            return Unit
        }
        when (transport.text("type")) {
            "grpc" -> {
                put("type", "grpc")
                transport.text("service_name")?.let { put("serviceName", it) }
            }
            "httpupgrade" -> {
                put("type", "httpupgrade")
                transport.text("host")?.let { put("host", it) }
                transport.text("path")?.let { put("path", it) }
            }
            "http" -> {
                put("type", "http")
                (transport["host"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.takeIf(List<String>::isNotEmpty)?.let { put("host", it.joinToString(",")) }
                transport.text("path")?.let { put("path", it) }
            }
            "ws" -> {
                put("type", "ws")
                val early = transport.int("max_early_data")
                // The path defaults to "/". A positive max_early_data is folded into it, so "/ws"
                // with 2048 becomes "/ws?ed=2048", which query then percent-encodes as one value.
                put("path", (transport.text("path") ?: "/").let { if (early != null && early > 0) "$it?ed=$early" else it })
                (transport["headers"] as? JsonObject)?.text("Host")?.let { put("host", it) }
            }
            else -> return null
        }
        return Unit
    }

    /**
     * Transport types map to vmess network names, with "http" becoming "h2". An unknown type
     * yields null.
     */
    private fun vmess(outbound: JsonObject, host: String, port: Int, name: String, tls: JsonObject?): String? {
        val transport = outbound["transport"] as? JsonObject
        val network = when (transport?.text("type")) {
            null -> "tcp"
            "grpc" -> "grpc"
            "httpupgrade" -> "httpupgrade"
            "http" -> "h2"
            "ws" -> "ws"
            else -> return null
        }
        val json = buildJsonObject {
            put("v", "2")
            put("ps", name)
            put("add", host)
            put("port", port.toString())
            // buildJsonObject is inline, so this return leaves vmess with null when uuid is
            // missing.
            put("id", outbound.text("uuid") ?: return null)
            // Numbers are written as JSON strings. A missing alter_id becomes "0", and a missing
            // security becomes "auto".
            put("aid", (outbound.int("alter_id") ?: 0).toString())
            put("scy", outbound.text("security") ?: "auto")
            put("net", network)
            put("type", "none")
            when (network) {
                "grpc" -> put("path", transport?.text("service_name").orEmpty())
                "h2" -> {
                    (transport?.get("host") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.takeIf(List<String>::isNotEmpty)?.let { put("host", it.joinToString(",")) }
                    transport?.text("path")?.let { put("path", it) }
                }
                "httpupgrade" -> {
                    transport?.text("host")?.let { put("host", it) }
                    transport?.text("path")?.let { put("path", it) }
                }
                "ws" -> {
                    (transport?.get("headers") as? JsonObject)?.text("Host")?.let { put("host", it) }
                    // Matches the ws branch of transport: "/" by default, with ?ed= appended only
                    // for a positive max_early_data.
                    put("path", (transport?.text("path") ?: "/").let { path -> transport?.int("max_early_data")?.takeIf { it > 0 }?.let { "$path?ed=$it" } ?: path })
                }
            }
            if (tls?.flag("enabled") == true) {
                put("tls", "tls")
                tls.text("server_name")?.let { put("sni", it) }
                tls.alpn()?.let { put("alpn", it) }
                (tls["utls"] as? JsonObject)?.text("fingerprint")?.let { put("fp", it) }
                if (tls.flag("insecure") == true) put("allowInsecure", "1")
            } else {
                // An empty tls string, not an absent key, marks a link without TLS.
                put("tls", "")
            }
        }
        // Uses the standard alphabet with padding, applied to the UTF-8 bytes of the compact JSON
        // text.
        return "vmess://${Base64.getEncoder().encodeToString(json.toString().toByteArray())}"
    }

    /**
     * An empty map yields "", so no bare '?' is emitted. Keys go out as is, and only the values
     * are percent-encoded.
     */
    private fun query(values: Map<String, String>) = values.takeIf { it.isNotEmpty() }?.entries?.joinToString("&", prefix = "?") { (key, value) -> "$key=${value.encode()}" }.orEmpty()
    /**
     * URLEncoder does form encoding, turning spaces into '+'. The replace makes "my node" come out
     * as "my%20node", since a literal '+' is already encoded as %2B.
     */
    private fun String.encode() = URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")
    /**
     * Accepts only JSON strings, so a number such as 443 stored under a text key reads as null.
     */
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    /**
     * Yields null for an absent key or a non-primitive, and for content that is not an integer.
     */
    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
    /**
     * Only content exactly "true" or "false", from a JSON boolean or string, counts. Anything else
     * gives null, which callers treat as not set.
     */
    private fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
}
