/*
 * Turns proxy share links into sing-box outbound JSON objects, each wrapped in a SharedNode with
 * an optional display name. findAll and find pick out candidate links by scheme, either from plain
 * text or from one base64 block. parse sends each link to a per-protocol builder by its scheme.
 * Each builder splits the link into Parts through split and query, checks fields with port, uuid
 * and secret, and builds the outbound from node, tls or quicTls, and transport. Every check
 * failure goes through fail and throws ShareLinkException, so a caller gets either a complete node
 * or an exception.
 */
package cc.selnobex.kone.shared

import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ShareLinks {
    /**
     * Written into the "tag" field of every outbound by node, so all parsed nodes share this one
     * tag.
     */
    const val NODE_TAG = "node"

    private const val BAD_FORMAT = "Invalid link format"
    private const val NO_SERVER = "The link has no server address."
    private const val BAD_PORT = "Invalid link port"
    private const val BAD_ID = "Invalid user ID in the link"
    private const val NO_PASSWORD = "The link has no password."
    private const val DUPLICATE = "The link contains duplicate parameters."
    private const val TRANSPORT = "The link uses a transport unsupported by sing-box."
    /**
     * Compared against the lowercased text before "://"; hy2 is handled as an alias of hysteria2.
     */
    private val schemes = setOf("vless", "vmess", "trojan", "ss", "hysteria2", "hy2", "tuic", "anytls")
    /**
     * Maps each accepted plugin name to the name put into the outbound, so simple-obfs is stored
     * as obfs-local.
     */
    private val plugins = mapOf("obfs-local" to "obfs-local", "simple-obfs" to "obfs-local", "v2ray-plugin" to "v2ray-plugin")
    /**
     * tls checks a lowercased fp value against this set; an empty value or "none" skips the check.
     */
    internal val FINGERPRINTS = setOf(
        "chrome", "chrome_psk", "chrome_psk_shuffle", "chrome_padding_psk_shuffle", "chrome_pq",
        "chrome_pq_psk", "firefox", "edge", "safari", "360", "qq", "ios", "android", "random", "randomized"
    )

    // Returns the first usable link, or null.
    fun find(text: String): String? = findAll(text).firstOrNull()

    // Accepts single links or newline-separated lists, plain or base64.
    // Returns the distinct supported links in source order.
    fun findAll(text: String): List<String> {
        // Plain text is tried first, so text that already holds readable links is never
        // base64-decoded.
        val direct = links(text)
        if (direct.isNotEmpty()) return direct
        // Whitespace is removed so that base64 wrapped over several lines decodes as one block;
        // anything under 16 characters is treated as not a list.
        val block = text.filterNot(Char::isWhitespace)
        if (block.length < 16) return emptyList()
        // runCatching turns the ShareLinkException from base64 into an empty result, so
        // undecodable text yields no links instead of an error.
        return runCatching { links(base64(block)) }.getOrDefault(emptyList())
    }

    /**
     * Lines are trimmed before filtering, so duplicates that differ only in surrounding spaces
     * collapse to their first occurrence.
     */
    private fun links(text: String): List<String> =
        text.lineSequence().map(String::trim).filter(::isShareLink).distinct().toList()

    fun isShareLink(text: String): Boolean =
        text.trim().substringBefore("://", "").takeIf(String::isNotEmpty)?.lowercase() in schemes

    // Parse one share link into a sing-box outbound, throwing ShareLinkException on any
    // missing or malformed field.
    fun parse(link: String): SharedNode {
        val value = link.trim()
        // A link without "://" yields an empty scheme and reaches the Unrecognized failure.
        return when (value.substringBefore("://", "").lowercase()) {
            "vless" -> vless(value)
            "vmess" -> vmess(value)
            "trojan" -> trojan(value)
            "ss" -> shadowsocks(value)
            "hysteria2", "hy2" -> hysteria2(value)
            "tuic" -> tuic(value)
            "anytls" -> anytls(value)
            else -> fail("Unrecognized link")
        }
    }

    private fun vless(link: String): SharedNode {
        val parts = split(link)
        val server = server(parts)
        val security = parts.query["security"]?.trim()?.lowercase().orEmpty()
        // Unlike trojan, a missing or blank security value is not defaulted and fails here.
        if (security !in setOf("tls", "reality", "xtls")) fail("VLESS links require TLS or Reality encryption.")
        // The port defaults to 443 when the link has none; uuid rewrites the ID into canonical
        // lowercase form.
        val outbound = node("vless", server, port(parts.port, 443)).put("uuid", uuid(parts.userInfo))
        // A blank flow parameter is ignored; any value other than xtls-rprx-vision is rejected.
        val flow = parts.query["flow"]?.trim()?.takeIf(String::isNotEmpty)
        if (flow != null) {
            if (flow != "xtls-rprx-vision") fail("Unsupported VLESS flow")
            outbound.put("flow", flow)
        }
        // defaultUtls is true here, so a chrome uTLS fingerprint is added even when the link has
        // no fp.
        outbound.put("tls", tls(parts.query, server, security, true))
        transport(parts.query)?.let { outbound.put("transport", it) }
        return SharedNode(outbound, parts.name)
    }

    private fun vmess(link: String): SharedNode {
        // The whole body before '#' is read as base64 JSON, with no host, port or query parsing.
        val encoded = link.substringAfter("://").substringBefore('#')
        val json = try {
            JSONObject(base64(encoded))
        } catch (_: Exception) {
            fail("Invalid VMess link format")
        }
        // opt returns the raw JSON value, and toString makes numeric fields such as a port 443
        // usable as the string "443".
        fun field(name: String): String = json.opt(name)?.toString()?.trim().orEmpty()
        val server = field("add").ifEmpty { fail(NO_SERVER) }
        val outbound =
            node("vmess", server, port(field("port").takeIf(String::isNotEmpty), null)).put("uuid", uuid(field("id")))
        outbound.put("security", field("scy").ifEmpty { "auto" })
        // An alter ID of 0, or one that is not numeric, is left out of the outbound.
        field("aid").toIntOrNull()?.takeIf { it > 0 }?.let { outbound.put("alter_id", it) }

        val network = field("net")
        // The JSON fields are reshaped into link-style query keys so that tls and transport can be
        // reused; for grpc, the JSON path serves as serviceName.
        val query = mapOf(
            "type" to network,
            "headerType" to field("type"),
            "host" to field("host"),
            "path" to field("path"),
            "serviceName" to if (network == "grpc") field("path") else "",
            "sni" to field("sni"),
            "alpn" to field("alpn"),
            "fp" to field("fp"),
            "allowInsecure" to field("allowInsecure"),
        )
        // A tls value that is empty or "none" leaves the outbound without TLS; any value other
        // than tls is rejected.
        when (field("tls").lowercase()) {
            "", "none" -> Unit
            "tls" -> outbound.put("tls", tls(query, server, "tls", false))
            else -> fail("The link uses encryption unsupported by sing-box.")
        }
        transport(query)?.let { outbound.put("transport", it) }
        // The JSON ps name is preferred, and the URL fragment is used only when ps tidies to
        // nothing.
        val name = tidy(field("ps")) ?: nameOf(link.substringAfter('#', ""))
        return SharedNode(outbound, name)
    }

    private fun trojan(link: String): SharedNode {
        val parts = split(link)
        val server = server(parts)
        // A missing or blank security value defaults to tls, so plain trojan links are accepted.
        val security = parts.query["security"]?.trim()?.lowercase()?.takeIf(String::isNotEmpty) ?: "tls"
        if (security !in setOf("tls", "reality", "xtls")) fail("Trojan links require TLS encryption.")
        val outbound = node("trojan", server, port(parts.port, 443)).put("password", secret(parts.userInfo))
        outbound.put("tls", tls(parts.query, server, security, true))
        transport(parts.query)?.let { outbound.put("transport", it) }
        return SharedNode(outbound, parts.name)
    }

    private fun shadowsocks(link: String): SharedNode {
        val method: String
        val password: String
        val server: String
        val serverPort: Int
        val parts = split(link)
        // Two layouts are handled: user info before '@' (plain or base64 method:password), or the
        // whole body base64-encoded as method:password@host:port.
        if (parts.userInfo != null) {
            val raw = decode(parts.userInfo)
            // Decoded user info that already has a colon is used as is; otherwise it is
            // base64-decoded, so "YWVzLTEyOC1nY206cGFzcw" becomes "aes-128-gcm:pass".
            val decoded = if (raw.contains(':')) raw else base64(raw)
            method = decoded.substringBefore(':')
            password = decoded.substringAfter(':', "")
            server = server(parts)
            serverPort = port(parts.port, null)
        } else {
            val body = link.substringAfter("://").substringBefore('#').substringBefore('?').trimEnd('/')
            val decoded = base64(body)
            // The last '@' is the separator, so a password containing '@' stays whole; index 0 is
            // refused because it would leave an empty secret.
            val separator = decoded.lastIndexOf('@').takeIf { it > 0 } ?: fail(BAD_FORMAT)
            val secret = decoded.substring(0, separator)
            val endpoint = decoded.substring(separator + 1)
            method = secret.substringBefore(':')
            password = secret.substringAfter(':', "")
            // Splitting at the last ':' keeps IPv6 hosts intact: "[::1]:8388" gives server "::1"
            // and port "8388".
            server = endpoint.substringBeforeLast(':').removeSurrounding("[", "]").trim()
                .ifEmpty { fail(NO_SERVER) }
            serverPort = port(endpoint.substringAfterLast(':', "").takeIf(String::isNotEmpty), null)
        }
        if (method.isBlank()) fail(BAD_FORMAT)
        // Only the method "none" may have an empty password.
        if (password.isEmpty() && !method.equals("none", true)) fail(NO_PASSWORD)
        val outbound = node("shadowsocks", server, serverPort).put("method", method.trim().lowercase())
            .put("password", password)
        // The plugin parameter is "name;options": "obfs-local;obfs=http" gives plugin obfs-local
        // and plugin_opts "obfs=http"; blank options are left out.
        parts.query["plugin"]?.trim()?.takeIf(String::isNotEmpty)?.let { raw ->
            val plugin = raw.substringBefore(';').trim()
            val type = plugins[plugin] ?: fail("Supported Shadowsocks plugins: obfs-local and v2ray-plugin.")
            outbound.put("plugin", type)
            raw.substringAfter(';', "").takeIf(String::isNotBlank)?.let { outbound.put("plugin_opts", it) }
        }
        return SharedNode(outbound, parts.name)
    }

    private fun hysteria2(link: String): SharedNode {
        val parts = split(link)
        val server = server(parts)
        // The port part may be a comma list: "443,20000-30000" gives primary 443 and additional
        // ["20000-30000"].
        val ports = (parts.port ?: "").split(',').map(String::trim).filter(String::isNotEmpty)
        // When the first entry is a range, primary is null, node gets the default 443, and every
        // entry goes into additional.
        val primary = ports.firstOrNull()?.takeIf { '-' !in it }
        val outbound = node("hysteria2", server, port(primary, 443)).put("password", secret(parts.userInfo))
        val additional = if (primary != null) ports.drop(1)
        else ports
        // mport supplies further hop ranges in the same comma format.
        val hop = (parts.query["mport"] ?: "").split(',').map(String::trim).filter(String::isNotEmpty)
        val range = (additional + hop).takeIf { it.isNotEmpty() }
        if (range != null) {
            // With any range present, server_port is swapped for server_ports, where 443 becomes
            // "443:443" and "20000-30000" becomes "20000:30000".
            outbound.remove("server_port")
            outbound.put("server_ports", JSONArray(listOfNotNull(primary).map(::portRange) + range.map(::portRange)))
        }
        outbound.put("tls", quicTls(parts.query, server))
        parts.query["obfs"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "none" }?.let { obfs ->
            if (obfs != "salamander") fail("Hysteria2 supports only salamander obfuscation.")
            val password = parts.query["obfs-password"]?.takeIf(String::isNotEmpty) ?: fail("Hysteria2 obfuscation has no password.")
            outbound.put("obfs", JSONObject().put("type", "salamander").put("password", password))
        }
        // Bandwidth values that are not numeric or not positive are left out.
        parts.query["upmbps"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let { outbound.put("up_mbps", it) }
        parts.query["downmbps"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let { outbound.put("down_mbps", it) }
        return SharedNode(outbound, parts.name)
    }

    private fun tuic(link: String): SharedNode {
        val parts = split(link)
        val server = server(parts)
        // User info must be uuid:password; missing user info fails as a bad ID before the password
        // is checked.
        val userInfo = parts.userInfo?.let(::decode) ?: fail(BAD_ID)
        val password = userInfo.substringAfter(':', "").takeIf(String::isNotEmpty) ?: fail(NO_PASSWORD)
        val outbound = node("tuic", server, port(parts.port, 443))
            .put("uuid", uuid(userInfo.substringBefore(':'))).put("password", password)
        (parts.query["congestion_control"] ?: parts.query["congestion"])?.trim()?.lowercase()
            ?.takeIf(String::isNotEmpty)?.let { outbound.put("congestion_control", it) }
        parts.query["udp_relay_mode"]?.trim()?.lowercase()?.takeIf(String::isNotEmpty)?.let {
            outbound.put("udp_relay_mode", it)
        }
        outbound.put("tls", quicTls(parts.query, server))
        return SharedNode(outbound, parts.name)
    }

    private fun anytls(link: String): SharedNode {
        val parts = split(link)
        val server = server(parts)
        val outbound = node("anytls", server, port(parts.port, 443)).put("password", secret(parts.userInfo))
        // defaultUtls is false, so uTLS is added only when the link gives an fp.
        outbound.put("tls", tls(parts.query, server, "tls", false))
        return SharedNode(outbound, parts.name)
    }

    /**
     * hysteria2 may later replace server_port with server_ports.
     */
    private fun node(type: String, server: String, port: Int): JSONObject =
        JSONObject().put("type", type).put("tag", NODE_TAG).put("server", server).put("server_port", port)

    private fun tls(query: Map<String, String>, server: String, security: String, defaultUtls: Boolean): JSONObject {
        val tls = JSONObject().put("enabled", true).put("server_name", serverName(query, server))
        // Any of the three spellings set to "1" or "true" turns on insecure.
        if (flag(query, "allowInsecure", "insecure", "allow_insecure")) tls.put("insecure", true)
        alpn(query)?.let { tls.put("alpn", it) }
        val fingerprint = query["fp"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "none" }
        if (fingerprint != null && fingerprint !in FINGERPRINTS) fail("Unsupported TLS fingerprint")
        // Reality needs a pbk that decodes to 32 bytes, and an sid of at most 16 hex digits of
        // even length; an empty sid passes.
        if (security == "reality") {
            val key = query["pbk"]?.trim()?.takeIf(String::isNotEmpty) ?: fail("The Reality link has no public key.")
            val publicKey = realityKey(key) ?: fail("Invalid Reality public key format")
            val shortId = query["sid"]?.trim().orEmpty()
            if (shortId.length > 16 || shortId.length % 2 != 0 || !shortId.all { it in "0123456789abcdefABCDEF" }) {
                fail("Invalid Reality short ID format")
            }
            tls.put(
                "reality",
                JSONObject().put("enabled", true).put("public_key", publicKey).put("short_id", shortId)
            )
            // Reality always gets uTLS, defaulting to chrome.
            tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint ?: "chrome"))
        } else if (fingerprint != null || defaultUtls) {
            tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint ?: "chrome"))
        }
        return tls
    }

    internal fun realityKey(value: String): String? {
        // Standard base64 is rewritten into the URL-safe alphabet without padding; the result, not
        // the decoded bytes, is what goes into public_key, and only if it decodes to exactly 32
        // bytes.
        val strict = value.trim().replace('+', '-').replace('/', '_').trimEnd('=')
        val bytes = try {
            Base64.getUrlDecoder().decode(strict)
        } catch (_: Exception) {
            return null
        }
        return strict.takeIf { bytes.size == 32 }
    }

    /**
     * The QUIC protocols get only the server name, insecure and ALPN, with no uTLS or Reality.
     */
    private fun quicTls(query: Map<String, String>, server: String): JSONObject {
        val tls = JSONObject().put("enabled", true).put("server_name", serverName(query, server))
        if (flag(query, "insecure", "allowInsecure", "allow_insecure")) tls.put("insecure", true)
        alpn(query)?.let { tls.put("alpn", it) }
        return tls
    }

    /**
     * The TLS server name is taken from sni first, then peer, then the link's host.
     */
    private fun serverName(query: Map<String, String>, server: String): String =
        query["sni"]?.trim()?.takeIf(String::isNotEmpty)
            ?: query["peer"]?.trim()?.takeIf(String::isNotEmpty)
            ?: server

    private fun alpn(query: Map<String, String>): JSONArray? {
        // "h2, http/1.1" gives ["h2","http/1.1"]; a value that is empty after filtering gives
        // null, so no alpn key is written.
        val values = query["alpn"]?.split(',')?.map(String::trim)?.filter(String::isNotEmpty) ?: return null
        return values.takeIf(List<String>::isNotEmpty)?.let(::JSONArray)
    }

    private fun transport(query: Map<String, String>): JSONObject? {
        val host = query["host"]?.trim().orEmpty()
        val path = query["path"].orEmpty()
        return when (query["type"]?.trim()?.lowercase().orEmpty()) {
            "", "raw", "tcp" -> {
                val camouflage = query["headerType"]?.trim()?.lowercase().orEmpty()
                if (camouflage !in setOf("", "none")) fail("sing-box does not support this TCP camouflage.")
                null
            }

            "grpc" -> JSONObject().put("type", "grpc")
                .put("service_name", query["serviceName"]?.takeIf(String::isNotEmpty) ?: path.removePrefix("/"))
            "ws", "websocket" -> websocket(host, path, query["ed"])
            "httpupgrade" -> JSONObject().put("type", "httpupgrade").apply {
                host.takeIf(String::isNotEmpty)?.let { put("host", it) }
                path.takeIf(String::isNotEmpty)?.let { put("path", it) }
            }

            "h2", "http" -> JSONObject().put("type", "http").apply {
                // A comma list of hosts becomes a JSON array; an empty one is left out.
                host.split(',').map(String::trim).filter(String::isNotEmpty)
                    .takeIf(List<String>::isNotEmpty)?.let { put("host", JSONArray(it)) }
                path.takeIf(String::isNotEmpty)?.let { put("path", it) }
            }

            else -> fail(TRANSPORT)
        }
    }

    private fun websocket(host: String, pathValue: String, edHeader: String?): JSONObject {
        // The ed parameter is the fallback; an "?ed=" inside the path overrides it, so path
        // "/ws?ed=2048" gives path "/ws" and max_early_data 2048.
        var early = edHeader?.trim()?.toIntOrNull()
        var path = pathValue
        val marker = path.indexOf("?ed=")
        if (marker >= 0) {
            // A value in the path that is not numeric keeps the earlier ed value.
            early = path.substring(marker + 4).substringBefore('&').toIntOrNull() ?: early
            path = path.substring(0, marker)
        }
        val result = JSONObject().put("type", "ws")
        if (path.isNotEmpty()) result.put("path", path)
        if (host.isNotEmpty()) result.put("headers", JSONObject().put("Host", host))
        // A zero or negative early-data size adds no early-data fields.
        if (early != null && early > 0) {
            result.put("max_early_data", early).put("early_data_header_name", "Sec-WebSocket-Protocol")
        }
        return result
    }

    private fun split(link: String): Parts {
        val value = link.substringAfter("://")
        // Everything after the first '#' becomes the name, after decoding and tidying.
        val name = nameOf(value.substringAfter('#', ""))
        val withoutFragment = value.substringBefore('#')
        val query = query(withoutFragment.substringAfter('?', ""))
        val endpoint = withoutFragment.substringBefore('?')
        // The last '@' splits user info from host, so user info may itself contain '@'.
        val authority = endpoint.lastIndexOf('@').let { if (it >= 0) endpoint.substring(0, it) else null }
        // Any path after the host, such as "/" before a query, is dropped.
        val hostAndPort = (endpoint.lastIndexOf('@').let { if (it >= 0) endpoint.substring(it + 1) else endpoint })
            .substringBefore('/')
        val server: String
        val port: String?
        if (hostAndPort.startsWith("[")) {
            val end = hostAndPort.indexOf(']').takeIf { it > 0 } ?: fail(BAD_FORMAT)
            server = hostAndPort.substring(1, end)
            port = hostAndPort.substring(end + 1).removePrefix(":").takeIf(String::isNotEmpty)
        } else {
            server = hostAndPort.substringBefore(':')
            port = hostAndPort.substringAfter(':', "").takeIf(String::isNotEmpty)
        }
        // Only the host is percent-decoded here; user info stays raw for each protocol to decode
        // itself.
        return Parts(authority, decode(server).trim(), port, query, name)
    }

    private fun query(text: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        // Keys and values are percent-decoded; an item without '=' gets an empty value; the linked
        // map keeps the source order.
        text.split('&').filter(String::isNotBlank).forEach { item ->
            val key = decode(item.substringBefore('='))
            // A key that appears twice fails the whole link.
            if (result.containsKey(key)) fail(DUPLICATE)
            result[key] = decode(item.substringAfter('=', ""))
        }
        return result
    }

    private fun server(parts: Parts): String = parts.host.ifEmpty { fail(NO_SERVER) }

    private fun port(value: String?, default: Int?): Int {
        // A null value falls back to the default, or fails when there is none; "0" or "70000"
        // fails the range check.
        val result = if (value == null) default ?: fail(BAD_PORT) else value.trim().toIntOrNull() ?: fail(BAD_PORT)
        return result.takeIf { it in 1..65535 } ?: fail(BAD_PORT)
    }

    private fun portRange(value: String): String {
        // Both ':' and '-' are accepted as separators: "443" gives "443:443", "20000:30000" stays
        // the same, and three or more parts fail.
        val bounds = value.replace(':', '-').split('-').map { it.trim().toIntOrNull() ?: fail(BAD_PORT) }
        if (bounds.size !in 1..2 || bounds.any { it !in 1..65535 }) fail(BAD_PORT)
        return "${bounds.first()}:${bounds.last()}"
    }

    private fun uuid(value: String?): String = try {
        // A null value becomes "", which fromString rejects, so a missing ID fails as BAD_ID.
        UUID.fromString(decode(value.orEmpty()).trim()).toString()
    } catch (_: Exception) {
        fail(BAD_ID)
    }

    private fun secret(userInfo: String?): String =
        userInfo?.let(::decode)?.takeIf(String::isNotEmpty) ?: fail(NO_PASSWORD)

    private fun decode(value: String): String = try {
        // '+' is escaped first so it stays a literal plus instead of becoming a space; malformed
        // '%' escapes fail as BAD_FORMAT.
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) {
        fail(BAD_FORMAT)
    }

    private fun base64(value: String): String {
        // URL-safe characters are mapped back and padding is rebuilt, so a 6-character body gets
        // two '='; a length of 4n+1 cannot decode and fails.
        val normalized = value.trim().replace('-', '+').replace('_', '/').filterNot { it.isWhitespace() || it == '=' }
        return try {
            val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
            String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
        } catch (_: Exception) {
            fail(BAD_FORMAT)
        }
    }

    /**
     * The names are checked in order, and any one that is truthy wins.
     */
    private fun flag(query: Map<String, String>, vararg names: String): Boolean =
        names.any { query[it]?.trim()?.lowercase() in setOf("1", "true") }

    // Decode a link's #fragment (%XX escapes, '+' kept literally) into a display name.
    // Returns null for a blank fragment.
    internal fun nameOf(fragment: String): String? {
        if (fragment.isEmpty()) return null
        // Unlike decode, a malformed escape falls back to the raw fragment instead of failing the
        // link.
        val decoded = try {
            URLDecoder.decode(fragment.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) {
            fragment
        }
        return tidy(decoded)
    }

    private fun tidy(value: String): String? {
        // Runs of tabs and line breaks become one space, other control characters are removed, and
        // the name is trimmed and cut to 64 characters.
        val printable = value.replace(Regex("[\\t\\r\\n]+"), " ")
            .filterNot(Char::isISOControl).trim().take(64)
        // When the 64-character cut splits a surrogate pair, the dangling high surrogate is
        // dropped.
        val safe = if (printable.lastOrNull()?.isHighSurrogate() == true) printable.dropLast(1) else printable
        return safe.ifEmpty { null }
    }

    /**
     * The Nothing return type lets fail stand in elvis and ifEmpty branches where a value is
     * expected.
     */
    private fun fail(message: String): Nothing = throw ShareLinkException(message)

    /**
     * userInfo and port are raw strings, while host is already decoded and trimmed.
     */
    private class Parts(val userInfo: String?, val host: String, val port: String?, val query: Map<String, String>, val name: String?)
}
