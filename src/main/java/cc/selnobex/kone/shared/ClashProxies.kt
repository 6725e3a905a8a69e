/*
 * Parses Clash YAML profile text with SnakeYAML's safe constructor and turns each map in its
 * top-level proxies list into a sing-box outbound JSON object. read drives the flow: load yields
 * the root map, convert dispatches on the lowercased type, and the shared builders tls, quicTls,
 * transport and shadowsocksPlugin fill nested objects. The small readers text, int, port and flag
 * coerce loose YAML scalars. A rejection raises an exception, which read catches for that proxy
 * alone, counting it and keeping the first message. The object holds no state; every call works
 * only on its arguments.
 */
package cc.selnobex.kone.shared

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.util.UUID

/** Read the `proxies:` of a Clash YAML profile into the sing-box proxy
 *  outbounds Kone runs, through SnakeYAML. */
internal object ClashProxies {

    /**
     * Multiline mode matches "proxies" followed by optional spaces and a colon at the very start
     * of any line, so an indented key does not match. This only tests the text and never parses
     * it.
     */
    fun looksLikeClash(text: String): Boolean = Regex("""(?m)^proxies\s*:""").containsMatchIn(text)

    /** Convert every readable proxy, pairing each result with its name;
     *  refused proxies are counted and the first reason is kept. */
    fun read(text: String): Read {
        // Unparseable YAML, or a root that is not a map, gives zero named and zero refused but
        // carries a reason.
        val root = load(text) ?: return Read(emptyList(), 0, "The Clash profile cannot be read")
        @Suppress("UNCHECKED_CAST")
        val collection = root["proxies"] as? List<Any?> ?: emptyList()
        var refused = 0
        var reason: String? = null
        // Entries that are not maps are dropped silently and are not counted as refused.
        val named = collection.mapNotNull { entry ->
            @Suppress("UNCHECKED_CAST")
            val proxy = entry as? Map<Any?, Any?> ?: return@mapNotNull null
            // convert runs before the name is read, so a refused proxy never reaches the name
            // lookup; a missing or blank name pairs as null.
            runCatching { convert(proxy) to text(proxy, "name") }
                .onFailure {
                    // runCatching catches any Throwable, not only the ones fail raises; reason
                    // keeps the first non-null message.
                    refused++
                    reason = reason ?: it.message
                }
                .getOrNull()
        }
        // The fallback applies only when nothing converted and no message was kept. One good proxy
        // and one bad one give one named, refused 1, and the bad one's message.
        if (named.isEmpty() && reason == null) reason = "No nodes found in the profile"
        return Read(named, refused, reason)
    }

    /** Alias and size limits of the yaml library guard against
     *  billion-laughs style alias expansion. */
    internal fun load(text: String): Map<*, *>? {
        // Every load builds fresh options and a fresh Yaml instance.
        val settings = LoaderOptions().apply {
            // A repeated key no longer fails the whole load.
            isAllowDuplicateKeys = true
            maxAliasesForCollections = 50
            // 8 shl 20 is 8,388,608 code points.
            codePointLimit = 8 shl 20
        }
        return runCatching {
            // SafeConstructor limits the tree to standard YAML types; any load exception, or a
            // non-map root, yields null.
            Yaml(SafeConstructor(settings)).load<Any>(text) as? Map<*, *>
        }.getOrNull()
    }

    /**
     * named keeps the profile's order minus skipped and refused entries; refused counts only
     * entries that threw, and refusal is the first message or a fallback.
     */
    internal class Read(
        val named: List<Pair<JsonObject, String?>>,
        val refused: Int,
        val refusal: String?,
    )

    /** One Clash proxy as a sing-box proxy outbound, without the "tag"
     *  key. */
    internal fun convert(proxy: Map<*, *>): JsonObject {
        /**
         * Lowercasing lets "VLESS" or "Trojan" match the branches below.
         */
        val kind = text(proxy, "type")?.lowercase() ?: fail("A proxy has no type")
        val server = text(proxy, "server")?.takeIf { it.isNotBlank() } ?: fail("A proxy has no server")
        /**
         * The port is validated before dispatch, so an out-of-range value refuses every kind,
         * including hysteria2 with port hopping.
         */
        val port = port(proxy, "port")
        /**
         * mutableMapOf keeps insertion order, so "server" comes first and later keys follow in
         * branch order.
         */
        val outbound = mutableMapOf<String, JsonElement>("server" to JsonPrimitive(server))
        when (kind) {
            "vless" -> {
                outbound["type"] = JsonPrimitive("vless")
                outbound["server_port"] = JsonPrimitive(port ?: fail("A proxy has no port"))
                // uuid returns the canonical lowercase form, so mixed-case input is normalised.
                outbound["uuid"] = JsonPrimitive(uuid(text(proxy, "uuid")))
                // A blank flow is omitted; any other non-blank flow except xtls-rprx-vision
                // refuses the proxy.
                text(proxy, "flow")?.takeIf { it.isNotBlank() }?.let { flow ->
                    if (flow != "xtls-rprx-vision") fail("Unsupported VLESS flow")
                    outbound["flow"] = JsonPrimitive(flow)
                }
                // Plain VLESS is refused, but the Reality key alone satisfies the check even when
                // the tls flag is false.
                if (!flag(proxy, "tls") && proxy["reality-opts"] == null) {
                    fail("VLESS proxies require TLS or Reality encryption.")
                }
                // Unlike vmess, VLESS always gets a tls object, which carries Reality when
                // reality-opts is a map.
                outbound["tls"] = tls(proxy, server)
                transport(proxy)?.let { outbound["transport"] = it }
            }
            "vmess" -> {
                outbound["type"] = JsonPrimitive("vmess")
                outbound["server_port"] = JsonPrimitive(port ?: fail("A proxy has no port"))
                outbound["uuid"] = JsonPrimitive(uuid(text(proxy, "uuid")))
                // Without a cipher, security defaults to "auto".
                outbound["security"] = JsonPrimitive(text(proxy, "cipher")?.lowercase() ?: "auto")
                // An alterId of zero or less is left out.
                int(proxy, "alterId")?.takeIf { it > 0 }?.let { outbound["alter_id"] = JsonPrimitive(it) }
                if (flag(proxy, "tls")) outbound["tls"] = tls(proxy, server)
                transport(proxy)?.let { outbound["transport"] = it }
            }
            "trojan" -> {
                outbound["type"] = JsonPrimitive("trojan")
                outbound["server_port"] = JsonPrimitive(port ?: fail("A proxy has no port"))
                outbound["password"] = JsonPrimitive(text(proxy, "password") ?: fail("A Trojan proxy has no password"))
                // Trojan always gets TLS, whatever the tls flag says.
                outbound["tls"] = tls(proxy, server)
                transport(proxy)?.let { outbound["transport"] = it }
            }
            "ss" -> {
                // Clash's "ss" type maps to sing-box "shadowsocks"; the cipher is lowercased and
                // not otherwise checked.
                outbound["type"] = JsonPrimitive("shadowsocks")
                val encryption = text(proxy, "cipher")?.lowercase() ?: fail("A Shadowsocks proxy has no cipher")
                outbound["method"] = JsonPrimitive(encryption)
                outbound["password"] = JsonPrimitive(text(proxy, "password") ?: fail("A Shadowsocks proxy has no password"))
                outbound["server_port"] = JsonPrimitive(port ?: fail("A proxy has no port"))
                // plugin_opts is written only when the joined option string is non-empty.
                shadowsocksPlugin(proxy)?.let { (plugin, options) ->
                    outbound["plugin"] = JsonPrimitive(plugin)
                    if (options.isNotEmpty()) outbound["plugin_opts"] = JsonPrimitive(options)
                }
                if (flag(proxy, "udp-over-tcp")) outbound["udp_over_tcp"] = JsonPrimitive(true)
            }
            "socks5" -> {
                // SOCKS with the tls flag is refused before any key is written.
                if (flag(proxy, "tls")) fail("sing-box does not support SOCKS over TLS.")
                outbound["type"] = JsonPrimitive("socks")
                outbound["server_port"] = JsonPrimitive(port ?: fail("A proxy has no port"))
                // text turns numeric YAML values into strings, so a password written as 1234 is
                // kept as "1234".
                text(proxy, "username")?.let { outbound["username"] = JsonPrimitive(it) }
                text(proxy, "password")?.let { outbound["password"] = JsonPrimitive(it) }
            }
            "http" -> {
                outbound["type"] = JsonPrimitive("http")
                outbound["server_port"] = JsonPrimitive(port ?: fail("A proxy has no port"))
                text(proxy, "username")?.let { outbound["username"] = JsonPrimitive(it) }
                text(proxy, "password")?.let { outbound["password"] = JsonPrimitive(it) }
                if (flag(proxy, "tls")) outbound["tls"] = tls(proxy, server)
            }
            "hysteria2", "hy2" -> {
                outbound["type"] = JsonPrimitive("hysteria2")
                // password wins over auth when both are present.
                val password = text(proxy, "password") ?: text(proxy, "auth")
                    ?: fail("A Hysteria2 proxy has no password")
                outbound["password"] = JsonPrimitive(password)
                // "443,20000-30000" splits into two items, which range turns into "443:443" and
                // "20000:30000".
                val hopping = text(proxy, "ports")
                    ?.split(',', '/')
                    ?.map(String::trim)
                    ?.filter(String::isNotEmpty)
                    .orEmpty()
                if (hopping.isNotEmpty()) {
                    outbound["server_ports"] = JsonArray(hopping.map { JsonPrimitive(range(it)) })
                } else {
                    // With no hopping list the single port is used, defaulting to 443 when absent.
                    outbound["server_port"] = JsonPrimitive(port ?: 443)
                }
                text(proxy, "obfs")?.lowercase()?.takeIf { it.isNotEmpty() && it != "none" }?.let { kind ->
                    if (kind != "salamander") fail("Hysteria2 supports only salamander obfuscation.")
                    outbound["obfs"] = buildJsonObject {
                        put("type", "salamander")
                        put("password", text(proxy, "obfs-password") ?: fail("Hysteria2 obfuscation has no password."))
                    }
                }
                // "100 Mbps" or a bare 100 gives 100; values with other units, decimals or zero
                // are left out.
                mbps(text(proxy, "up"))?.let { outbound["up_mbps"] = JsonPrimitive(it) }
                mbps(text(proxy, "down"))?.let { outbound["down_mbps"] = JsonPrimitive(it) }
                // quicTls prefers sni over servername, the reverse of tls.
                outbound["tls"] = quicTls(proxy, server)
            }
            "tuic" -> {
                outbound["type"] = JsonPrimitive("tuic")
                outbound["server_port"] = JsonPrimitive(port ?: fail("A proxy has no port"))
                outbound["uuid"] = JsonPrimitive(uuid(text(proxy, "uuid")))
                outbound["password"] = JsonPrimitive(text(proxy, "password") ?: fail("A TUIC proxy has no password"))
                // Congestion control and relay mode are passed through lowercased, without
                // checking their values.
                text(proxy, "congestion-controller")?.lowercase()?.let {
                    outbound["congestion_control"] = JsonPrimitive(it)
                }
                text(proxy, "udp-relay-mode")?.lowercase()?.let {
                    outbound["udp_relay_mode"] = JsonPrimitive(it)
                }
                if (flag(proxy, "reduce-rtt")) outbound["zero_rtt_handshake"] = JsonPrimitive(true)
                outbound["tls"] = quicTls(proxy, server)
            }
            "anytls" -> {
                outbound["type"] = JsonPrimitive("anytls")
                outbound["server_port"] = JsonPrimitive(port ?: fail("A proxy has no port"))
                outbound["password"] = JsonPrimitive(text(proxy, "password") ?: fail("An AnyTLS proxy has no password"))
                // AnyTLS always gets TLS, like Trojan.
                outbound["tls"] = tls(proxy, server)
            }
            else -> fail("sing-box does not support this kind of proxy.")
        }
        /**
         * The returned object has no "tag" key; read pairs it with the name instead.
         */
        return JsonObject(outbound)
    }

    /**
     * Returns null when no plugin is named, otherwise the sing-box plugin name and a
     * semicolon-joined option string; a non-map plugin-opts counts as empty.
     */
    private fun shadowsocksPlugin(proxy: Map<*, *>): Pair<String, String>? {
        val name = text(proxy, "plugin")?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        @Suppress("UNCHECKED_CAST")
        val options = proxy["plugin-opts"] as? Map<Any?, Any?> ?: emptyMap()
        return when (name) {
            "v2ray-plugin" -> {
                // A missing mode is accepted; any mode other than websocket is refused.
                text(options, "mode")?.lowercase()?.let { mode ->
                    if (mode != "websocket") fail("Shadowsocks v2ray-plugin supports only websocket mode.")
                }
                "v2ray-plugin" to listOfNotNull(
                    "tls".takeIf { flag(options, "tls") },
                    text(options, "host")?.let { "host=$it" },
                    text(options, "path")?.let { "path=$it" },
                    "mux=0".takeIf { options.containsKey("mux") && !flag(options, "mux") },
                ).joinToString(";")
            }
            "obfs", "simple-obfs", "obfs-local" -> "obfs-local" to listOfNotNull(
                text(options, "mode")?.let { "obfs=$it" },
                text(options, "host")?.let { "obfs-host=$it" },
            ).joinToString(";")
            else -> fail("Supported Shadowsocks plugins: obfs-local and v2ray-plugin.")
        }
    }

    /**
     * servername is preferred over sni, and the server address is the last fallback.
     */
    private fun tls(proxy: Map<*, *>, server: String): JsonObject = buildJsonObject {
        put("enabled", true)
        put("server_name", text(proxy, "servername") ?: text(proxy, "sni") ?: server)
        if (flag(proxy, "skip-cert-verify")) put("insecure", true)
        alpn(proxy)?.let { put("alpn", it) }
        // named keeps the requested fingerprint even when it is unknown, so Reality can refuse it;
        // without Reality an unknown one is dropped and no utls is written.
        val named = text(proxy, "client-fingerprint")
            ?.lowercase()
            ?.takeIf { it.isNotBlank() && it != "none" }
        val fingerprint = named?.takeIf { it in ShareLinks.FINGERPRINTS }
        val reality = proxy["reality-opts"] as? Map<*, *>
        if (reality != null) {
            // Only Reality turns an unknown fingerprint into a refusal.
            if (named != null && fingerprint == null) fail("Unsupported TLS fingerprint")
            // A missing or blank key and a null result from ShareLinks.realityKey both refuse the
            // proxy.
            val publicKey = ShareLinks.realityKey(
                text(reality, "public-key")?.takeIf { it.isNotBlank() }
                    ?: fail("The Reality proxy has no public key."),
            ) ?: fail("Invalid Reality public key format")
            // The short ID may be empty, but otherwise must be hex of even length up to 16: "abcd"
            // passes, "abc" fails.
            val shortId = text(reality, "short-id").orEmpty()
            if (shortId.length > 16 || shortId.length % 2 != 0 ||
                shortId.any { it !in "0123456789abcdefABCDEF" }
            ) fail("Invalid Reality short ID format")
            put("reality", buildJsonObject {
                put("enabled", true)
                put("public_key", publicKey)
                put("short_id", shortId)
            })
            // Reality always gets utls, falling back to chrome when no known fingerprint was
            // given.
            put("utls", buildJsonObject {
                put("enabled", true)
                put("fingerprint", fingerprint ?: "chrome")
            })
        } else {
            fingerprint?.let { put("utls", buildJsonObject {
                put("enabled", true)
                put("fingerprint", it)
            }) }
        }
    }

    /**
     * The QUIC kinds get a plain TLS object with no uTLS or Reality.
     */
    private fun quicTls(proxy: Map<*, *>, server: String): JsonObject = buildJsonObject {
        put("enabled", true)
        put("server_name", text(proxy, "sni") ?: text(proxy, "servername") ?: server)
        if (flag(proxy, "skip-cert-verify")) put("insecure", true)
        alpn(proxy)?.let { put("alpn", it) }
    }

    /**
     * Takes a YAML list or a comma string: "h2, http/1.1" becomes ["h2","http/1.1"]; null when
     * nothing remains, so no alpn key is written.
     */
    private fun alpn(proxy: Map<*, *>): JsonArray? {
        val values = when (val raw = proxy["alpn"]) {
            is List<*> -> raw.mapNotNull { it?.toString()?.trim() }
            is String -> raw.split(',').map(String::trim)
            else -> emptyList()
        }.filter(String::isNotEmpty)
        return values.takeIf { it.isNotEmpty() }?.let { names -> JsonArray(names.map { JsonPrimitive(it) }) }
    }

    /**
     * A missing network or "tcp" returns null, so the outbound gets no transport key.
     */
    private fun transport(proxy: Map<*, *>): JsonObject? =
        when (text(proxy, "network")?.lowercase().orEmpty()) {
            "", "tcp" -> null
            "ws" -> {
                @Suppress("UNCHECKED_CAST")
                val options = proxy["ws-opts"] as? Map<Any?, Any?> ?: emptyMap()
                // The capitalised Host header is tried first, then lowercase host.
                val host = (options["headers"] as? Map<*, *>)?.let { text(it, "Host") }
                    ?: (options["headers"] as? Map<*, *>)?.let { text(it, "host") }
                buildJsonObject {
                    // With v2ray-http-upgrade the host goes in as a plain field and the early-data
                    // settings are never written.
                    put("type", if (flag(options, "v2ray-http-upgrade")) "httpupgrade" else "ws")
                    text(options, "path")?.takeIf(String::isNotEmpty)?.let { put("path", it) }
                    if (flag(options, "v2ray-http-upgrade")) {
                        host?.let { put("host", it) }
                    } else {
                        host?.let { put("headers", buildJsonObject { put("Host", it) }) }
                        // Early data needs a positive max-early-data; the header name then
                        // defaults to Sec-WebSocket-Protocol.
                        int(options, "max-early-data")?.takeIf { it > 0 }?.let {
                            put("max_early_data", it)
                            put("early_data_header_name", text(options, "early-data-header-name") ?: "Sec-WebSocket-Protocol")
                        }
                    }
                }
            }
            "grpc" -> buildJsonObject {
                put("type", "grpc")
                // Missing grpc-opts give a transport with only its type.
                val options = proxy["grpc-opts"] as? Map<*, *>
                options?.let { text(it, "grpc-service-name")?.let { name -> put("service_name", name) } }
            }
            "h2" -> {
                @Suppress("UNCHECKED_CAST")
                val options = proxy["h2-opts"] as? Map<Any?, Any?> ?: emptyMap()
                buildJsonObject {
                    // Clash h2 maps to sing-box's http transport; host may be one string or a
                    // list.
                    put("type", "http")
                    val hosts = strings(options["host"])
                    if (hosts.isNotEmpty()) put("host", JsonArray(hosts.map { JsonPrimitive(it) }))
                    text(options, "path")?.let { put("path", it) }
                }
            }
            "http" -> {
                @Suppress("UNCHECKED_CAST")
                val options = proxy["http-opts"] as? Map<Any?, Any?> ?: emptyMap()
                buildJsonObject {
                    put("type", "http")
                    text(options, "method")?.let { put("method", it) }
                    // Only the first path of a list is kept.
                    strings(options["path"]).firstOrNull()?.let { put("path", it) }
                    // Only a capitalised Host header is read here.
                    val hosts = strings((options["headers"] as? Map<*, *>)?.get("Host"))
                    if (hosts.isNotEmpty()) put("host", JsonArray(hosts.map { JsonPrimitive(it) }))
                }
            }
            else -> fail("The proxy uses a transport unsupported by sing-box.")
        }

    /**
     * Trims items and drops empty or null ones; non-string items are stringified, so 80 becomes
     * "80".
     */
    private fun strings(value: Any?): List<String> = when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.trim()?.ifEmpty { null } }
        is String -> listOf(value.trim()).filter(String::isNotEmpty)
        else -> emptyList()
    }

    /**
     * A null or blank value trims to an empty string, which UUID.fromString rejects and which is
     * then refused here.
     */
    private fun uuid(raw: String?): String =
        runCatching { UUID.fromString(raw?.trim().orEmpty()).toString() }
            .getOrElse { fail("Invalid user ID in the proxy") }

    private fun range(raw: String): String {
        // ':' is read like '-', so "20000-30000" and "20000:30000" both give "20000:30000", and
        // "443" gives "443:443".
        val bounds = raw.replace(':', '-').split('-')
            .map { it.trim().toIntOrNull() ?: fail("Invalid proxy port") }
        // "1-2-3" gives three bounds and is refused; any bound outside 1..65535 is too.
        if (bounds.size !in 1..2 || bounds.any { it !in 1..65535 }) fail("Invalid proxy port")
        return "${bounds.first()}:${bounds.last()}"
    }

    /**
     * Anchored match of digits plus an optional "mbps" suffix, case-insensitive after lowercasing.
     */
    private fun mbps(raw: String?): Int? =
        Regex("""^(\d+)\s*(mbps)?$""").find(raw?.trim()?.lowercase().orEmpty())
            ?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 }

    /**
     * Strings are trimmed and become null when empty; numbers and booleans are stringified; lists
     * and maps give null.
     */
    private fun text(map: Map<*, *>, key: String): String? = when (val value = map[key]) {
        is String -> value.trim().takeIf(String::isNotEmpty)
        is Number, is Boolean -> value.toString()
        else -> null
    }

    /**
     * Numbers truncate toward zero, so 8080.9 gives 8080; strings must parse as whole integers.
     */
    private fun int(map: Map<*, *>, key: String): Int? = when (val value = map[key]) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    /**
     * An absent port stays null so each kind can choose; a present value outside 1..65535, such as
     * 0, is refused.
     */
    private fun port(map: Map<*, *>, key: String): Int? =
        int(map, key)?.also {
            if (it !in 1..65535) fail("Invalid proxy port")
        }

    /**
     * Strings "true", "1" and "yes" count in any case, a non-zero number counts, and anything
     * else, including a missing key, is false.
     */
    private fun flag(map: Map<*, *>, key: String): Boolean = when (val value = map[key]) {
        is Boolean -> value
        is String -> value.trim().lowercase() in setOf("true", "1", "yes")
        is Number -> value.toInt() != 0
        else -> false
    }

    /**
     * Returning Nothing lets this sit on the right of an elvis; read catches the
     * IllegalArgumentException for each proxy.
     */
    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}
