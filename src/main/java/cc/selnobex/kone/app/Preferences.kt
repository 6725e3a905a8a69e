package cc.selnobex.kone.app

import cc.selnobex.kone.core.Dns
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.UserRules
import cc.selnobex.kone.i18n.Language
import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.Hosts
import cc.selnobex.kone.shared.NameServer
import cc.selnobex.kone.shared.NameServers
import cc.selnobex.kone.shared.Region
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.ui.Appearance
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Small settings persisted to a single properties file inside the given folder.
 */
class Preferences(folder: File) {
    private val file = File(folder, "settings.properties")
    /**
     * A missing or unreadable file, as on first run, leaves this empty, so every getter falls back
     * to its default.
     */
    private val values = Properties().also {
        runCatching { file.inputStream().use(it::load) }
    }

    /** Whether local nodes are used. */
    var localNodes: Boolean
        get() = values.getProperty("localNodes") == "true"
        set(v) { values.setProperty("localNodes", v.toString()); save() }

    /** The node selected in local mode. */
    var localSelected: String?
        get() = values.getProperty("localSelected")
        set(v) { if (v == null) values.remove("localSelected") else values.setProperty("localSelected", v); save() }

    /**
     * When no language is stored, Places.defaultLanguage is used.
     */
    var language: Language
        get() = Language.of(values.getProperty("language", Places.defaultLanguage))
        set(v) { values.setProperty("language", v.id); save() }

    /**
     * A missing or unknown name falls back to System.
     */
    var appearance: Appearance
        get() = Appearance.entries.find { it.name == values.getProperty("appearance") } ?: Appearance.System
        set(v) { values.setProperty("appearance", v.name); save() }

    /** The background colour scheme. */
    var backdrop: cc.selnobex.kone.ui.Backdrop
        get() = cc.selnobex.kone.ui.Backdrop.entries.find { it.name == values.getProperty("backdrop") } ?: cc.selnobex.kone.ui.Backdrop.Ink
        set(v) { values.setProperty("backdrop", v.name); save() }

    var sound: Boolean
        get() = values.getProperty("sound") == "true"
        set(v) { values.setProperty("sound", v.toString()); save() }

    var hotkey: Boolean
        get() = values.getProperty("hotkey") == "true"
        set(v) { values.setProperty("hotkey", v.toString()); save() }

    /**
     * Only "Proxy" survives a read; any other stored text, including one the setter accepted,
     * reads back as "Adapter".
     */
    var way: String
        get() = values.getProperty("way")?.takeIf { it == "Proxy" } ?: "Adapter"
        set(v) { values.setProperty("way", v); save() }

    // One of KoneConfig.MODES; Rule by default.
    var mode: String
        get() = values.getProperty("mode")?.takeIf { it in KoneConfig.MODES } ?: "Rule"
        set(v) { values.setProperty("mode", v); save() }

    /** Programs that bypass the proxy, joined by '|'. */
    var bypass: List<String>
        get() = values.getProperty("bypass")?.split('|')?.filter { it.isNotBlank() }.orEmpty()
        set(v) { values.setProperty("bypass", KoneConfig.programs(v).joinToString("|")); save() }

    /** Domains sent direct. */
    var direct: List<String>
        get() = values.getProperty("direct")?.split('|')?.filter { it.isNotBlank() }.orEmpty()
        set(v) { values.setProperty("direct", KoneConfig.sites(v).joinToString("|")); save() }

    /** Domains sent through the proxy. */
    var proxied: List<String>
        get() = values.getProperty("proxied")?.split('|')?.filter { it.isNotBlank() }.orEmpty()
        set(v) { values.setProperty("proxied", KoneConfig.sites(v).joinToString("|")); save() }

    /** User DNS servers, stored as a JSON array. */
    var nameServers: List<NameServer>
        get() = values.getProperty("nameServers")?.let { raw ->
            runCatching {
                (Json.parseToJsonElement(raw) as JsonArray).mapNotNull { (it as? JsonObject)?.let(NameServer::fromJson) }
            }.getOrNull()
        }.orEmpty()
        set(v) {
            // The list is cleaned and flattened before it is stored, so reading it back may not
            // equal what was set. A stored value that is not a JSON array reads back as empty, and
            // elements that are not objects are skipped.
            val clean = NameServers.flatten(NameServers.clean(v))
            values.setProperty("nameServers", JsonArray(clean.map { it.toJson() }).toString()); save()
        }

    /** User hosts entries, stored as a JSON array. */
    var hosts: List<Host>
        get() = values.getProperty("hosts")?.let { raw ->
            runCatching {
                (Json.parseToJsonElement(raw) as JsonArray).mapNotNull { (it as? JsonObject)?.let(Host::fromJson) }
            }.getOrNull()
        }.orEmpty()
        set(v) {
            // As with nameServers, what is stored is the cleaned, flattened list, not the list
            // that was passed in.
            val clean = Hosts.flatten(Hosts.clean(v))
            values.setProperty("hosts", JsonArray(clean.map { it.toJson() }).toString()); save()
        }

    /** User rules, stored as a JSON array. */
    var rules: List<Rule>
        get() = values.getProperty("rules")?.let { raw ->
            runCatching {
                (Json.parseToJsonElement(raw) as JsonArray).mapNotNull { (it as? JsonObject)?.let(Rule::fromJson) }
            }.getOrNull()
        }.orEmpty()
        set(v) {
            // Rules are cleaned but not flattened before they are stored.
            val clean = UserRules.clean(v)
            values.setProperty("rules", JsonArray(clean.map { it.toJson() }).toString()); save()
        }

    /** Whether a connection that matches no rule goes direct. */
    var unmatchedDirect: Boolean
        get() = values.getProperty("unmatchedDirect") == "true"
        set(v) { values.setProperty("unmatchedDirect", v.toString()); save() }

    /** Whether ad and tracker hosts are blocked. */
    var blockAds: Boolean
        get() = values.getProperty("blockAds") == "true"
        set(v) { values.setProperty("blockAds", v.toString()); save() }

    /** The resolver used for remote DNS. */
    var remoteDns: String
        get() = Dns.remoteChoice(values.getProperty("remoteDns") ?: "")
        set(v) { values.setProperty("remoteDns", Dns.remoteChoice(v)); save() }

    /** The user's region; global by default. */
    var region: String
        get() = Region.clean(values.getProperty("region") ?: "global")
        set(v) { values.setProperty("region", Region.clean(v)); save() }

    /** The resolver used for direct DNS. */
    var directDns: String
        get() = Dns.directChoice(values.getProperty("directDns") ?: "")
        set(v) { values.setProperty("directDns", Dns.directChoice(v)); save() }

    /** Whether fake-IP DNS answers are used. */
    var fakeIp: Boolean
        get() = values.getProperty("fakeIp") == "true"
        set(v) { values.setProperty("fakeIp", v.toString()); save() }

    /** Whether to put IPv6 on the tunnel. */
    var ipv6: Boolean
        get() = values.getProperty("ipv6") == "true"
        set(v) { values.setProperty("ipv6", v.toString()); save() }

    /** Whether to fail over to another node (on by default). */
    var failover: Boolean
        get() = values.getProperty("failover") != "false"
        set(v) { values.setProperty("failover", v.toString()); save() }

    /** Whether the engine was connected last. */
    var connected: Boolean
        get() = values.getProperty("connected") == "true"
        set(v) {
            // False removes the key rather than storing "false"; the getter reads an absent key as
            // false either way.
            if (v) values.setProperty("connected", "true") else values.remove("connected")
            save()
        }

    /** Where the window sits, so it reopens where it was left. */
    var window: WindowPlace?
        get() {
            // Stored as "x,y,width,height" with an optional ",max", e.g. "10,20,800,600,max" reads
            // back as a maximized 800 by 600 window at 10,20.
            val parts = values.getProperty("window")?.split(',') ?: return null
            // The return null inside map leaves the whole getter, so any non-integer among the
            // first four fields drops the saved place rather than just that number.
            val nums = parts.take(4).map { it.trim().toIntOrNull() ?: return null }
            // Fewer than four fields, as in "10,20,800", also gives no saved place.
            if (nums.size < 4) return null
            return WindowPlace(nums[0], nums[1], nums[2], nums[3], parts.getOrNull(4)?.trim() == "max")
        }
        set(v) {
            if (v == null) values.remove("window")
            else values.setProperty("window", "${v.x},${v.y},${v.width},${v.height}" + if (v.maximized) ",max" else "")
            save()
        }

    /**
     * Every setter rewrites the whole file; a failed write is ignored, so the new value lives only
     * in memory until a later save succeeds.
     */
    private fun save() {
        runCatching { file.outputStream().use { values.store(it, null) } }
    }
}
