/*
 * Lenient JsonObject lookups that return null for a null receiver, a missing key or a value of the
 * wrong kind. long rejects quoted numbers such as "1".
 */
@file:JvmName("ConsoleApiKt")

package cc.selnobex.kone.console

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** 宽松取值：字段不存在/类型不符返回 null。 */
fun JsonObject?.string(key: String): String? =
    ((this?.get(key)) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

fun JsonObject?.long(key: String): Long? =
    ((this?.get(key)) as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
