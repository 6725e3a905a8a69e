/*
 * Drops fake announcement nodes and nodes whose tag contains a user keyword from a subscription's
 * node list, then also drops any node whose detour points at a dropped tag. The keyword text is
 * split and cleaned by words, which both clean and apply share. Because a drop can make another
 * node's detour dangle, apply repeats the detour pass until nothing changes. It returns the
 * surviving nodes together with how many were removed.
 */
package cc.selnobex.kone.shared

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 节点过滤：按节点名丢掉订阅里的公告假节点和用户不要的名字。
 *
 * 规则只认「关键词」这一种，不做正则、不做 AND/OR。名字过长截断、条数封顶。
 *
 * 无状态，结果只取决于入参。
 */
object NodeFilter {

    /**
     * 去重清洗后的关键词清单。
     *
     * 单个名字截到 32 字符、最多 20 条。
     */
    fun words(text: String): List<String> =
        text.split('|', ',', '，', '\n').map { it.trim() }.filter { it.isNotEmpty() }
            .map { it.take(32) }.distinct().take(20)

    /** 关键词清洗后回成一行（去重、去空），用于写入偏好。 */
    fun clean(text: String): String = words(text).joinToString(" | ")

    /** 过滤结果：留下的节点、丢了几个。 */
    class Kept(val nodes: List<JsonObject>, val left: Int)

    /**
     * 丢掉公告假节点和命中关键词的节点，并把 detour 指向已丢节点的节点跟着连带掉。
     *
     * 连带会反复进行，直到没有新的节点因 detour 落空而被丢。
     */
    fun apply(nodes: List<JsonObject>, leaveOut: String): Kept {
        // A missing or non-primitive tag reads as "", which never matches a notice or a non-empty
        // keyword.
        fun tagOf(node: JsonObject): String = (node["tag"] as? JsonPrimitive)?.contentOrNull ?: ""
        fun detourOf(node: JsonObject): String? =
            (node["detour"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        val words = words(leaveOut)
        val gone = HashSet<String>()
        nodes.forEach { n ->
            val tag = tagOf(n)
            // Matching is by tag, so every node sharing a matched tag is dropped, not just the
            // first.
            if (isNotice(tag) || words.any { tag.contains(it, ignoreCase = true) }) gone.add(tag)
        }
        // With nothing matched, no detour can dangle, so the input list is returned as is.
        if (gone.isEmpty()) return Kept(nodes, 0)
        var kept = nodes.filter { tagOf(it) !in gone }
        while (true) {
            // A detour naming a tag that never existed is not a reason to drop; only tags recorded
            // in gone count.
            val again = kept.filter { v -> val d = detourOf(v); d == null || d !in gone }
            if (again.size == kept.size) break
            // Dropped tags join gone so the next pass catches nodes detouring to them. For
            // example, if A detours to B, B to C and C matches: pass one drops B, pass two drops
            // A, and pass three changes nothing and stops.
            gone.addAll(kept.filter { it !in again }.map { tagOf(it) })
            kept = again
        }
        // The removed count covers keyword, notice and detour drops together.
        return Kept(kept, nodes.size - kept.size)
    }

    /** 假节点名字的特征词（英文已是小写，匹配时节点名也转小写）。 */
    private val NOTICES = listOf(
        "剩余流量",
        "剩余：",
        "剩余:",
        "总流量",
        "已用流量",
        "流量重置",
        "重置日",
        "距离下次重置",
        "套餐到期",
        "到期时间",
        "过期时间",
        "到期：",
        "到期:",
        "官网",
        "官方网址",
        "网址：",
        "网址:",
        "最新网址",
        "发布页",
        "客服",
        "售后",
        "交流群",
        "频道：",
        "频道:",
        "expire:",
        "expire date",
        "expires:",
        "remaining:",
        "traffic left",
        "data left",
        "website:",
        "official site",
    )

    /** 节点名是否像机场下发的假节点（流量/到期日/官网这类公告，不是能连的节点）。 */
    fun isNotice(name: String): Boolean {
        // English notice words are stored in lowercase, so lowercasing the name makes them
        // case-insensitive. Chinese entries are unaffected.
        val low = name.lowercase()
        return NOTICES.any { low.contains(it) }
    }
}
