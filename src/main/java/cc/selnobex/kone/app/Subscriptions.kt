/*
 * Holds the subscription list in memory and keeps it on disk as one JSON array sealed by Vault.
 * The constructor loads the file once. add, change and remove are synchronized, build a new list
 * from all, and pass it to save, which swaps the list in and then rewrites the whole file. Loading
 * falls back to an empty list when the file is absent, cannot be opened or is not a JSON array.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.UserInfo
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 订阅表，整表经 [Vault] 加密落盘。
 *
 * 增删改都加锁，写完立刻落盘。
 */
class Subscriptions(
    private val file: File,
    private val vault: Vault,
) {
    /**
     * Volatile so that readers without the lock see the newest list; updates replace the list
     * whole rather than mutating it.
     */
    @Volatile var all: List<Subscription> = load()
        private set

    /**
     * 登记一条订阅，重复地址不收，满表（[MOST] 条）也不收，这两种情况返回 null。
     */
    @Synchronized
    fun add(url: String, name: String): Subscription? {
        // The size check runs first, so with 20 entries even a new URL returns null; duplicates
        // are exact string matches.
        if (all.size >= MOST || all.any { it.url == url }) return null
        val subscription = Subscription(id = UUID.randomUUID().toString(), name = name, url = url)
        save(all + subscription)
        return subscription
    }

    /** 读改写一条记录并写回，没有这条返回 null。 */
    @Synchronized
    fun change(id: String, change: (Subscription) -> Subscription): Subscription? {
        var changed: Subscription? = null
        val next = all.map {
            // The lambda runs only on rows whose id matches; if two rows shared an id, changed
            // would hold the last result.
            if (it.id != id) it else change(it).also { updated -> changed = updated }
        }
        // With no match nothing is written and null comes back.
        if (changed != null) save(next)
        return changed
    }

    /** 删掉这条并写回，不在表里返回 false。 */
    @Synchronized
    fun remove(id: String): Boolean {
        val next = all.filterNot { it.id == id }
        // An unchanged size means no row had this id.
        if (next.size == all.size) return false
        save(next)
        return true
    }

    private fun load(): List<Subscription> {
        if (!file.isFile) return emptyList()
        val plain = runCatching { vault.open(file.readBytes()) }.getOrNull() ?: return emptyList()
        val array = runCatching { Json.parseToJsonElement(plain.decodeToString()) as JsonArray }
            .getOrNull() ?: return emptyList()
        // Array elements that are not objects, and rows that read rejects, are skipped.
        return array.mapNotNull { (it as? JsonObject)?.let { row -> read(row) } }
    }

    private fun save(subscriptions: List<Subscription>) {
        // The in-memory copy is replaced before the write, so it changes even when writing throws.
        all = subscriptions
        runCatching {
            file.parentFile?.mkdirs()
            file.writeBytes(vault.seal(JsonArray(subscriptions.map(::write)).toString().toByteArray()))
        }
    }

    private fun write(subscription: Subscription): JsonObject = buildJsonObject {
        put("id", subscription.id)
        put("name", subscription.name)
        put("url", subscription.url)
        put("hours", subscription.hours)
        put("updated", subscription.updated)
        put("tried", subscription.tried)
        subscription.error?.let { put("error", it) }
        // An empty leaveOut is omitted; read restores it as an empty string.
        if (subscription.leaveOut.isNotEmpty()) put("leaveOut", subscription.leaveOut)
        subscription.info?.let { info ->
            put("info", buildJsonObject {
                put("upload", info.upload)
                put("download", info.download)
                put("total", info.total)
                info.expire?.let { put("expire", it) }
            })
        }
        put("nodes", JsonArray(subscription.nodes))
    }

    /** 缺 id 或 url 的记录丢弃，其余字段缺了取默认值。 */
    private fun read(json: JsonObject): Subscription? {
        // A missing info stays null; inside it, absent counters become 0 and an absent expire
        // stays null.
        val info = (json["info"] as? JsonObject)?.let { map ->
            UserInfo(
                upload = map.number("upload") ?: 0L,
                download = map.number("download") ?: 0L,
                total = map.number("total") ?: 0L,
                expire = map.number("expire"),
            )
        }
        return Subscription(
            id = json.text("id") ?: return null,
            name = json.text("name") ?: tr("Subscription"),
            url = json.text("url") ?: return null,
            hours = json.number("hours")?.toInt() ?: 12,
            updated = json.number("updated") ?: 0L,
            tried = json.number("tried") ?: 0L,
            info = info,
            nodes = (json["nodes"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList(),
            error = json.text("error"),
            leaveOut = json.text("leaveOut").orEmpty(),
        )
    }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Non-integral values such as 12.5 or true give null, so read falls back to its defaults.
     */
    private fun JsonObject.number(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull

    companion object {
        /** 订阅条数上限。 */
        const val MOST = 20
    }
}
