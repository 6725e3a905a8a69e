/*
 * Turns a node editor draft into a sing-box outbound JSON object, and reads such an object back
 * into a draft. build wraps outbound, which checks the draft field by field and throws through
 * fail with a translated message; runCatching turns that into a failed Result. outbound hands the
 * tls block to tls, the transport block to transport, hop ranges to range and UUIDs to uuid.
 * fields and securities decide which keys a type writes and which TLS choices it offers, and both
 * build and read use them. read fills a draft from the outbound's keys, builds it again, and keeps
 * it only when covers finds every given key reproduced with the same value.
 */
package cc.selnobex.kone.node

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.ShareLinks
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The node editor's form: which fields each type shows, a draft built into a sing-box outbound
 * (the same shapes ShareLinks.parse gives), and an outbound read back into a draft.
 */
object NodeForm {
    /**
     * The first of each pair is the type string that fields, securities and outbound switch on;
     * any other type gets no fields, so build fails with "Choose the node's type".
     */
    val TYPES = listOf(
        "vless" to "VLESS", "vmess" to "VMess", "trojan" to "Trojan", "shadowsocks" to "Shadowsocks",
        "hysteria2" to "Hysteria2", "tuic" to "TUIC", "anytls" to "AnyTLS", "socks" to "SOCKS", "http" to "HTTP",
    )
    /**
     * These are exactly the values transport() accepts; "tcp" writes no transport object, and any
     * value outside this list fails the build.
     */
    val TRANSPORTS = listOf("tcp", "ws", "grpc", "http", "httpupgrade")
    /**
     * These are the only methods outbound accepts for shadowsocks; "none" is also the one cipher
     * that lets its password stay empty.
     */
    val CIPHERS = listOf(
        "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305",
        "aes-128-gcm", "aes-192-gcm", "aes-256-gcm", "chacha20-ietf-poly1305", "xchacha20-ietf-poly1305", "none",
    )

    /** "tls" marks a type that always uses TLS; "security" one whose TLS is a choice from [securities]. */
    fun fields(type: String): Set<String> = when (type) {
        "vless" -> setOf("uuid", "flow", "security", "transport")
        "vmess" -> setOf("uuid", "security", "transport")
        "trojan" -> setOf("password", "security", "transport")
        "shadowsocks" -> setOf("password")
        "hysteria2", "anytls" -> setOf("password", "tls")
        "tuic" -> setOf("uuid", "password", "tls")
        "socks" -> setOf("username", "password")
        "http" -> setOf("username", "password", "security")
        else -> emptySet()
    }

    /** vless and trojan links without TLS are refused by ShareLinks, so they offer no "none". */
    fun securities(type: String): List<String> = when (type) {
        "vless", "trojan" -> listOf("tls", "reality")
        "vmess", "http" -> listOf("none", "tls")
        else -> emptyList()
    }

    /** The outbound, tagged with the draft's name, or a failure whose message tells what to mend. */
    fun build(draft: NodeDraft): Result<JsonObject> = runCatching { outbound(draft) }

    /**
     * Null when the outbound has settings the form cannot show: anything its draft would not
     * build again the same way.
     */
    fun read(outbound: JsonObject, name: String): NodeDraft? {
        // An outbound without a string type gives no draft at all; tls, reality and transport read
        // as absent when they are not objects.
        val type = outbound.text("type") ?: return null
        val tls = outbound["tls"] as? JsonObject
        val reality = tls?.get("reality") as? JsonObject
        val transport = outbound["transport"] as? JsonObject
        val ports = outbound.texts("server_ports")
        // Without server_port the first range is the main port, as build writes it.
        val hops = if (outbound["server_port"] == null) ports.drop(1) else ports
        // The port comes from server_port when present, else from the first range before its
        // colon: server_ports ["443:443", "20000:30000"] with no server_port gives port "443" and
        // hops "20000-30000".
        val draft = NodeDraft(
            type = type,
            name = name,
            server = outbound.text("server").orEmpty(),
            port = (outbound.int("server_port")?.toString() ?: ports.firstOrNull()?.substringBefore(':')).orEmpty(),
            uuid = outbound.text("uuid").orEmpty(),
            password = outbound.text("password").orEmpty(),
            username = outbound.text("username").orEmpty(),
            cipher = if (type == "shadowsocks") outbound.text("method").orEmpty() else "",
            vmessEncryption = if (type == "vmess") outbound.text("security").orEmpty() else "",
            flow = outbound.text("flow").orEmpty(),
            alterId = outbound.int("alter_id")?.toString().orEmpty(),
            security = when {
                // Types with no TLS choice keep the draft's default; build never reads security
                // for them, since securities is empty and tls() checks for the security field.
                securities(type).isEmpty() -> NodeDraft().security
                // Reality wins over plain TLS. A tls block whose enabled flag is missing reads as
                // "none", which build then either refuses or writes without tls, so covers fails
                // and read returns null.
                reality?.flag("enabled") == true -> "reality"
                tls?.flag("enabled") == true -> "tls"
                else -> "none"
            },
            sni = tls?.text("server_name").orEmpty(),
            insecure = tls?.flag("insecure") == true,
            fingerprint = (tls?.get("utls") as? JsonObject)?.text("fingerprint").orEmpty(),
            alpn = tls?.texts("alpn").orEmpty().joinToString(","),
            publicKey = reality?.text("public_key").orEmpty(),
            shortId = reality?.text("short_id").orEmpty(),
            transport = transport?.text("type") ?: "tcp",
            host = transport?.let { (it["headers"] as? JsonObject)?.text("Host") ?: it.text("host") ?: it.texts("host").joinToString(",") }.orEmpty(),
            path = transport?.text("path").orEmpty(),
            serviceName = transport?.text("service_name").orEmpty(),
            plugin = outbound.text("plugin").orEmpty(),
            pluginOptions = outbound.text("plugin_opts").orEmpty(),
            // "20000:30000" shows as "20000-30000", and "443:443" as "443".
            hops = hops.joinToString(",") { it.split(':').distinct().joinToString("-") },
            obfsPassword = (outbound["obfs"] as? JsonObject)?.text("password").orEmpty(),
            up = outbound.int("up_mbps")?.toString().orEmpty(),
            down = outbound.int("down_mbps")?.toString().orEmpty(),
            congestion = outbound.text("congestion_control").orEmpty(),
            udpRelay = outbound.text("udp_relay_mode").orEmpty(),
        )
        // getOrNull gives null when the draft does not build, and covers(null, object) is false.
        // Only the given keys must reappear, so keys build adds, such as the default chrome uTLS,
        // do no harm, while an extra key, or a tag other than name, makes the result null.
        return draft.takeIf { covers(build(it).getOrNull(), outbound) }
    }

    private fun outbound(draft: NodeDraft): JsonObject {
        val type = draft.type
        val fields = fields(type)
        // The checks run in order, and the first failure's message is the one build reports.
        if (fields.isEmpty()) fail(tr("Choose the node's type"))
        val name = draft.name.trim().ifEmpty { fail(tr("Enter a name for the node")) }
        val server = draft.server.trim().ifEmpty { fail(tr("Enter the server address")) }
        // The port is trimmed and must parse into range; "0", "70000" and "443a" all fail.
        val port = draft.port.trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: fail(tr("The port must be a number from 1 to 65535"))
        val securities = securities(type)
        if (securities.isNotEmpty() && draft.security !in securities) fail(tr("Choose the encryption"))
        // socks and http may go without a password; shadowsocks only with the "none" cipher.
        val optional = type in setOf("socks", "http") || (type == "shadowsocks" && draft.cipher == "none")
        // Only types whose fields include password demand one, and the optional cases above may
        // leave it empty.
        if ("password" in fields && draft.password.isEmpty() && !optional) fail(tr("Enter the password"))
        return buildJsonObject {
            put("type", type)
            put("tag", name)
            put("server", server)
            // Hop ports exist only for hysteria2. Pieces are trimmed, empty ones dropped and each
            // passed through range: "20000-30000, 40000" with port 443 writes server_ports
            // ["443:443", "20000:30000", "40000:40000"] and no server_port.
            val hops = if (type == "hysteria2") draft.hops.split(',').map(String::trim).filter(String::isNotEmpty).map(::range) else emptyList()
            // Hop ports replace server_port, the main port first as a one-port range, as in ShareLinks.
            if (hops.isEmpty()) put("server_port", port)
            else putJsonArray("server_ports") { (listOf("$port:$port") + hops).forEach { add(it) } }
            // uuid() fails on anything UUID.fromString refuses, and writes the canonical
            // lower-case form.
            if ("uuid" in fields) put("uuid", uuid(draft.uuid))
            if ("username" in fields && draft.username.isNotEmpty()) put("username", draft.username)
            // shadowsocks always carries its password, empty with "none", as ShareLinks writes it.
            if ("password" in fields && (draft.password.isNotEmpty() || type == "shadowsocks")) put("password", draft.password)
            when (type) {
                "vless" -> if (draft.flow.isNotEmpty()) put("flow", draft.flow)
                "vmess" -> {
                    // For vmess the security key holds the draft's vmessEncryption, not TLS, which
                    // goes in the tls object.
                    if (draft.vmessEncryption.isNotBlank()) put("security", draft.vmessEncryption.trim())
                    // Zero, negative or non-numeric alter IDs are left out.
                    draft.alterId.trim().toIntOrNull()?.takeIf { it > 0 }?.let { put("alter_id", it) }
                }
                "shadowsocks" -> {
                    // This check runs inside the builder, so it is reached only after the common
                    // checks above pass.
                    put("method", draft.cipher.takeIf { it in CIPHERS } ?: fail(tr("Choose a cipher")))
                    if (draft.plugin.isNotEmpty()) {
                        put("plugin", draft.plugin)
                        if (draft.pluginOptions.isNotBlank()) put("plugin_opts", draft.pluginOptions.trim())
                    }
                }
                "hysteria2" -> {
                    // The obfs type is always written as salamander; read takes only its password
                    // back.
                    if (draft.obfsPassword.isNotEmpty()) putJsonObject("obfs") {
                        put("type", "salamander")
                        put("password", draft.obfsPassword)
                    }
                    draft.up.toIntOrNull()?.takeIf { it > 0 }?.let { put("up_mbps", it) }
                    draft.down.toIntOrNull()?.takeIf { it > 0 }?.let { put("down_mbps", it) }
                }
                "tuic" -> {
                    if (draft.congestion.isNotEmpty()) put("congestion_control", draft.congestion)
                    if (draft.udpRelay.isNotEmpty()) put("udp_relay_mode", draft.udpRelay)
                }
            }
            // TLS goes in when the type always uses it, or when its chosen security is tls or
            // reality.
            if ("tls" in fields || (securities.isNotEmpty() && draft.security != "none")) put("tls", tls(draft))
            if ("transport" in fields) transport(draft)?.let { put("transport", it) }
        }
    }

    private fun tls(draft: NodeDraft) = buildJsonObject {
        put("enabled", true)
        draft.sni.trim().takeIf(String::isNotEmpty)?.let { put("server_name", it) }
        if (draft.insecure) put("insecure", true)
        // "h2, http/1.1" becomes ["h2", "http/1.1"]; an empty ALPN writes no array.
        val alpn = draft.alpn.split(',').map(String::trim).filter(String::isNotEmpty)
        if (alpn.isNotEmpty()) putJsonArray("alpn") { alpn.forEach { add(it) } }
        // Reality applies only to types with a security choice, so a hysteria2 or tuic draft never
        // writes a reality block.
        val reality = draft.security == "reality" && "security" in fields(draft.type)
        // hysteria2 and tuic run over QUIC and take no uTLS; reality always needs it, chrome by default.
        val fingerprint = draft.fingerprint.ifEmpty { if (reality) "chrome" else "" }
        if (fingerprint.isNotEmpty() && draft.type !in setOf("hysteria2", "tuic")) putJsonObject("utls") {
            put("enabled", true)
            put("fingerprint", fingerprint)
        }
        if (reality) putJsonObject("reality") {
            put("enabled", true)
            val key = draft.publicKey.trim().ifEmpty { fail(tr("Enter the Reality public key")) }
            // The key goes through ShareLinks.realityKey, and a null from it fails the build.
            put("public_key", ShareLinks.realityKey(key) ?: fail(tr("The Reality public key is not valid")))
            // Empty, or an even number of hex digits, at most 16.
            val shortId = draft.shortId.trim()
            // "" and "a1b2" pass; "abc" fails for its odd length, and an 18-digit ID fails for its
            // length.
            if (shortId.length > 16 || shortId.length % 2 != 0 || !shortId.all { it in "0123456789abcdefABCDEF" }) {
                fail(tr("The Reality short ID is not valid"))
            }
            put("short_id", shortId)
        }
    }

    private fun transport(draft: NodeDraft): JsonObject? {
        val host = draft.host.trim()
        val path = draft.path.trim()
        return when (draft.transport) {
            "tcp" -> null
            "ws" -> buildJsonObject {
                put("type", "ws")
                if (path.isNotEmpty()) put("path", path)
                if (host.isNotEmpty()) putJsonObject("headers") { put("Host", host) }
            }
            "grpc" -> buildJsonObject {
                put("type", "grpc")
                // service_name is always written, even when empty.
                put("service_name", draft.serviceName.trim())
            }
            "http" -> buildJsonObject {
                put("type", "http")
                // http takes its hosts as an array: "a.com, b.com" becomes ["a.com", "b.com"], and
                // read joins them back with commas.
                val hosts = host.split(',').map(String::trim).filter(String::isNotEmpty)
                if (hosts.isNotEmpty()) putJsonArray("host") { hosts.forEach { add(it) } }
                if (path.isNotEmpty()) put("path", path)
            }
            "httpupgrade" -> buildJsonObject {
                put("type", "httpupgrade")
                if (host.isNotEmpty()) put("host", host)
                if (path.isNotEmpty()) put("path", path)
            }
            else -> fail(tr("Choose a transport"))
        }
    }

    /** "20000-30000" gives "20000:30000", and "443" gives "443:443". */
    private fun range(text: String): String {
        // Each bound, split on '-' or ':', must be a port from 1 to 65535: "20000-30000" gives
        // [20000, 30000], while "20000-" fails on its empty bound.
        val bounds = text.split('-', ':').map { it.trim().toIntOrNull()?.takeIf { port -> port in 1..65535 } ?: fail(tr("Hop ports are ranges such as 20000-30000")) }
        // A single bound is used as both ends; three or more, as in "1-2-3", fail.
        if (bounds.size > 2) fail(tr("Hop ports are ranges such as 20000-30000"))
        return "${bounds.first()}:${bounds.last()}"
    }

    private fun uuid(text: String): String = try {
        UUID.fromString(text.trim()).toString()
    } catch (_: IllegalArgumentException) {
        fail(tr("The UUID is not valid"))
    }

    /** Every key of [given], nested ones too, stands in [built] with the same value. */
    private fun covers(built: JsonElement?, given: JsonElement): Boolean =
        if (given is JsonObject) built is JsonObject && given.all { (key, value) -> covers(built[key], value) } else built == given

    /**
     * Because it returns Nothing, fail can stand in an elvis or ifEmpty branch of any type.
     */
    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)
    /**
     * Only string primitives count; a number or boolean under the key reads as null.
     */
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    /**
     * Non-primitive elements and JSON nulls are skipped; a missing or non-array key gives an empty
     * list.
     */
    private fun JsonObject.texts(key: String) = (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    /**
     * This parses the primitive's content, so a quoted "443" also gives 443, but covers then finds
     * the built number unequal and read returns null.
     */
    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
    /**
     * Only an exact "true" or "false" gives a flag; anything else reads as null.
     */
    private fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
}
