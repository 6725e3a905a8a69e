/*
 * Validates a user-entered console address into one canonical HTTPS base string. url() appends
 * request paths to it by plain concatenation. Equality and hashing compare only that string.
 */
package cc.selnobex.kone.console

import java.net.URI

/** A normalised, credential-free console endpoint (HTTPS base URL). */
class ConsoleEndpoint private constructor(val base: String) {
    fun url(path: String): String = base + path
    override fun toString(): String = base
    override fun equals(other: Any?): Boolean = other is ConsoleEndpoint && other.base == base
    override fun hashCode(): Int = base.hashCode()

    companion object {
        fun parse(text: String): ConsoleEndpoint? {
            val trimmed = text.trim().trimEnd('/')
            if (trimmed.isEmpty() || trimmed.length > 512) return null
            if (trimmed.any { it.isWhitespace() }) return null
            val uri = runCatching { URI(if ("://" in trimmed) trimmed else "https://$trimmed") }.getOrNull()
                ?: return null
            if (uri.scheme?.lowercase() != "https") return null
            val host = uri.host?.lowercase() ?: return null
            // Credentials, query, and fragment have no business in an endpoint.
            if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
            // A port of -1 means none was given, so the default stays implicit. For example,
            // host:8443 keeps ":8443".
            val port = if (uri.port == -1) "" else ":${uri.port}"
            val path = (uri.rawPath ?: "").trimEnd('/')
            val hostPart = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
            return ConsoleEndpoint("https://$hostPart$port$path")
        }
    }
}
