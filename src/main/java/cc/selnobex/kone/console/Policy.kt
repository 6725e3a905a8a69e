/*
 * Builds account limits from a possibly null JSON object and falls back to defaults for missing
 * fields.
 */
package cc.selnobex.kone.console

import kotlinx.serialization.json.JsonObject

class Policy(val quotaBytes: Long, val deviceLimit: Int, val expiresAt: String?, val period: String) {
    companion object {
        /**
         * Negative numbers clamp to 0, and a missing deviceLimit becomes 1. A blank or literal
         * "null" expiry becomes null.
         */
        fun from(json: JsonObject?) = Policy(
            quotaBytes = json.long("quotaBytes")?.coerceAtLeast(0) ?: 0L,
            deviceLimit = json.long("deviceLimit")?.toInt()?.coerceAtLeast(0) ?: 1,
            expiresAt = json.string("expiresAt")?.takeIf { it.isNotBlank() && it != "null" },
            period = json.string("period").orEmpty(),
        )
    }
}
