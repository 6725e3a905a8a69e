/*
 * Fills numbered placeholders in messages, using Chinese text from a bundled JSON resource when
 * the chosen or device language calls for Chinese.
 */
package cc.selnobex.kone.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Simplified-Chinese strings keyed by their English text; untranslated text falls back to the
 * English. [chinese] reads [language] from Compose state.
 */
object Strings {
    /**
     * Held in Compose state, so composition that reads chinese or text is redrawn when it changes.
     */
    var language by mutableStateOf(Language.System)

    val chinese: Boolean
        get() = Language.isChinese(language, Locale.getDefault(Locale.Category.DISPLAY))

    val translations: Map<String, String> by lazy {
        // Read once on first use, and throws IllegalStateException if the resource is missing.
        val stream = checkNotNull(Strings::class.java.getResourceAsStream("/i18n/zh-CN.json"))
        val text = stream.bufferedReader().use { it.readText() }
        Json.parseToJsonElement(text).jsonObject.mapValues {
            it.value.jsonPrimitive.content
        }
    }

    fun text(message: String, arguments: List<Any> = emptyList(), chinese: Boolean = this.chinese): String {
        val pattern = if (chinese) {
            translations[message] ?: message
        } else message

        // Placeholders without a matching argument stay literal, so "{2}" with two arguments
        // remains "{2}".
        return Regex("""\{(\d+)\}""").replace(pattern) { match ->
            arguments.getOrNull(match.groupValues[1].toInt())?.toString() ?: match.value
        }
    }
}
