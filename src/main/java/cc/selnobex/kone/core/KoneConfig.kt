package cc.selnobex.kone.core

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lets a plain String go into a JSON array by wrapping it as a JsonPrimitive.
 */
internal fun JsonArrayBuilder.add(value: String) = add(JsonPrimitive(value))
