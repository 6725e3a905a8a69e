package cc.selnobex.kone.app

import kotlinx.serialization.json.JsonObject

/** One account binding. */
data class Binding(
    val server: String,
    val deviceId: String,
    val deviceName: String,
    val credential: String,
    val revision: String? = null,
    val configRevision: String? = null,
    val configName: String = "",
    val source: JsonObject? = null,
    val selected: String? = null,
    val expiresAt: String? = null,
)
