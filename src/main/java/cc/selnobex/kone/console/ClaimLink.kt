package cc.selnobex.kone.console

import java.net.URLDecoder

/**
 * Parses an enrollment [deep link][parse] or bare [invite code][read].
 *
 * A deep link must name its server; a bare invite code is only accepted
 * when a built-in endpoint is supplied.
 */
class ClaimLink(val endpoint: ConsoleEndpoint, val code: String) {
    companion object {
        private const val PREFIX = "kone://claim?"

        /** Uses the first line holding a claim link, otherwise treats the whole text as an invite code. */
        fun read(text: String, builtIn: ConsoleEndpoint?): ClaimLink? {
            // The first line with the prefix decides alone: if it fails to parse, null is returned
            // without trying the invite-code path.
            text.lineSequence().map(String::trim).firstOrNull {
                it.startsWith(PREFIX, ignoreCase = true)
            }?.let { return parse(it) }
            val code = text.trim()
            return if (builtIn != null && isInviteCode(code)) ClaimLink(builtIn, code) else null
        }

        fun parse(link: String): ClaimLink? {
            if (!link.startsWith(PREFIX, ignoreCase = true) || link.length > 1024) return null
            val fields = link.substring(PREFIX.length).split('&').mapNotNull { pair ->
                val key = pair.substringBefore('=', "")
                // A pair without '=' gives an empty key and is dropped. A failed decode stores
                // null, which then rejects that server or code. Repeated keys keep the last value.
                if (key.isEmpty()) null else key to runCatching {
                    URLDecoder.decode(pair.substringAfter('='), "UTF-8")
                }.getOrNull()
            }.toMap()
            val endpoint = fields["server"]?.let(ConsoleEndpoint::parse) ?: return null
            val code = fields["code"]?.trim()?.takeIf(::isInviteCode) ?: return null
            return ClaimLink(endpoint, code)
        }

        /**
         * Requires 8 to 128 ASCII letters, digits, '-' or '_'; "ab12-cd_3" passes, "abc" fails.
         */
        fun isInviteCode(code: String): Boolean =
            code.length in 8..128 &&
                code.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }
    }
}
