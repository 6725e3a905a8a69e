package cc.selnobex.kone.app

import cc.selnobex.kone.shared.NodeFilter
import cc.selnobex.kone.shared.UserInfo
import kotlinx.serialization.json.JsonObject

/** A node source KOne keeps up to date by itself. */
data class Subscription(
    val id: String,
    val name: String,
    val url: String,
    val hours: Int = DEFAULT_HOURS,
    val updated: Long = 0,
    /** When an update was last tried, whether it worked or not. */
    val tried: Long = 0,
    val info: UserInfo? = null,
    val nodes: List<JsonObject> = emptyList(),
    val error: String? = null,
    /** What to leave out, as written by the person. */
    val leaveOut: String = "",
) {
    /**
     * Recomputed on every read.
     */
    val kept: NodeFilter.Kept get() = NodeFilter.apply(nodes, leaveOut)
    /** A 0-hour subscription never updates itself. */
    fun due(now: Long): Boolean =
        hours > 0 && (updated == 0L || now - updated >= hours * HOUR) &&
                (tried == 0L || now - tried >= minOf(hours * HOUR, HOUR))
    fun warning(now: Long): String? = info?.warning(name, now)

    companion object {
        const val DEFAULT_HOURS = 12
        // Milliseconds, like updated and tried. With 12 hours, due waits 12 hours after a success,
        // but retries after a failed try within one hour.
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}
