/*
 * Turns a snapshot of the app's settings into one JSON text and back again. write emits the marker
 * {"kone":"backup"} with version 1, writes each nullable setting only when it is set, and writes
 * every list as an array even when it is empty. read accepts only text carrying that marker and
 * version, then rebuilds each field, skipping values of the wrong JSON type instead of failing.
 * Rules, hosts and name servers pass through their own toJson and fromJson pairs, so both sides
 * depend on those staying in step.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.NameServer
import cc.selnobex.kone.shared.Region
import cc.selnobex.kone.shared.Rule
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The app's collected settings in one file: the mode and way, the per-app split, routing,
 * DNS, the added subscriptions (names and links) and the imported files.
 *
 * The file labels itself ({"kone":"backup"}) and carries a version; [Backup.read] returns null
 * for anything that is not such a file.
 */
data class Backup(
    val mode: String? = null,
    val way: String? = null,
    val bypass: List<String> = emptyList(),
    val direct: List<String> = emptyList(),
    val proxied: List<String> = emptyList(),
    val rules: List<Rule> = emptyList(),
    val blockAds: Boolean? = null,
    val remoteDns: String? = null,
    val directDns: String? = null,
    val ipv6: Boolean? = null,
    val fakeIp: Boolean? = null,
    val failover: Boolean? = null,
    val hosts: List<Host> = emptyList(),
    val unmatchedDirect: Boolean? = null,
    val nameServers: List<NameServer> = emptyList(),
    val region: String? = null,
    val subscriptions: List<Entry> = emptyList(),
    /** Imported files, kept as their whole JSON bodies. */
    val imported: List<JsonObject> = emptyList(),
) {
    /**
     * One added subscription as stored in the file; leaveOut is written only when it is non-empty,
     * and read restores an absent one as the empty string.
     */
    data class Entry(val name: String, val url: String, val hours: Int, val leaveOut: String = "")

    /**
     * read looks keys up by name, so the order of the puts here only shapes the output text.
     */
    fun write(): String = buildJsonObject {
        put("kone", "backup")
        /**
         * read returns null unless this is exactly 1, so this value and that check must change
         * together.
         */
        put("version", 1)
        /**
         * A null setting leaves its key out entirely, and read turns the missing key back into
         * null.
         */
        mode?.let { put("mode", it) }
        way?.let { put("way", it) }
        putJsonArray("bypass") { bypass.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("direct") { direct.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("proxied") { proxied.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("rules") { rules.forEach { add(it.toJson()) } }
        putJsonArray("hosts") { hosts.forEach { add(it.toJson()) } }
        putJsonArray("nameServers") { nameServers.forEach { add(it.toJson()) } }
        region?.let { put("region", it) }
        unmatchedDirect?.let { put("unmatchedDirect", it) }
        blockAds?.let { put("blockAds", it) }
        remoteDns?.let { put("remoteDns", it) }
        directDns?.let { put("directDns", it) }
        ipv6?.let { put("ipv6", it) }
        fakeIp?.let { put("fakeIp", it) }
        failover?.let { put("failover", it) }
        putJsonArray("subscriptions") {
            subscriptions.forEach { e ->
                add(buildJsonObject {
                    put("name", e.name); put("url", e.url); put("hours", e.hours)
                    if (e.leaveOut.isNotEmpty()) put("leaveOut", e.leaveOut)
                })
            }
        }
        // The whole imported files, verbatim (always written, empty when there are none).
        put("imported", JsonArray(imported))
    }.toString()

    companion object {
        /** Parse a backup file; null when the text is not one (so the caller can say so). */
        fun read(text: String): Backup? {
            val o = runCatching {
                // Surrounding whitespace and a leading byte order mark are stripped first;
                // malformed JSON, or a top-level value that is not an object, throws inside
                // runCatching and yields null.
                Json.parseToJsonElement(text.trim().removePrefix("\uFEFF")) as JsonObject
            }.getOrNull() ?: return null
            // Any label other than the string "backup" returns null, so unrelated JSON objects are
            // refused.
            if (o.text("kone") != "backup") return null
            if ((o["version"] as? JsonPrimitive)?.intOrNull != 1) return null

            // Non-string elements are dropped, so ["a", 1, "b"] gives ["a", "b"]; a missing or
            // non-array key gives an empty list.
            fun strings(key: String): List<String> =
                (o[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } ?: emptyList()
            // A missing or non-primitive value gives null, leaving the setting unset rather than
            // false.
            fun flag(key: String): Boolean? = (o[key] as? JsonPrimitive)?.booleanOrNull
            // For rules, hosts and name servers, elements that are not objects are dropped, as is
            // any element whose fromJson yields null.
            return Backup(
                mode = o.text("mode"),
                way = o.text("way"),
                bypass = strings("bypass"),
                direct = strings("direct"),
                proxied = strings("proxied"),
                rules = (o["rules"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(Rule::fromJson) } ?: emptyList(),
                blockAds = flag("blockAds"),
                remoteDns = o.text("remoteDns"),
                directDns = o.text("directDns"),
                ipv6 = flag("ipv6"),
                fakeIp = flag("fakeIp"),
                failover = flag("failover"),
                hosts = (o["hosts"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(Host::fromJson) } ?: emptyList(),
                unmatchedDirect = flag("unmatchedDirect"),
                nameServers = (o["nameServers"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(NameServer::fromJson) } ?: emptyList(),
                // A region read from the file is passed through Region.clean before use.
                region = o.text("region")?.let { Region.clean(it) },
                subscriptions = (o["subscriptions"] as? JsonArray)?.mapNotNull { el ->
                    val s = el as? JsonObject ?: return@mapNotNull null
                    // An entry without a string url is skipped entirely, while the other fields
                    // fall back to defaults below.
                    val url = s.text("url") ?: return@mapNotNull null
                    // Missing values default as follows: name becomes the translated
                    // "Subscription", hours becomes 12, and leaveOut becomes "".
                    Entry(
                        name = s.text("name") ?: tr("Subscription"),
                        url = url,
                        hours = (s["hours"] as? JsonPrimitive)?.intOrNull ?: 12,
                        leaveOut = s.text("leaveOut") ?: "",
                    )
                } ?: emptyList(),
                imported = (o["imported"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList(),
            )
        }

        // Only a JSON string counts, so {"mode": 3}, {"mode": null} and a missing key all give
        // null.
        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
