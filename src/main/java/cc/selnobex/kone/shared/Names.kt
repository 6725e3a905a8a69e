/*
 * Checks and normalizes text that names sites (dotted host names), file names ending in .exe,
 * dotted package names, IPv4 or IPv6 addresses with an optional prefix, and ports. site() strips
 * URL parts and reuses sites(). address() reuses network(), which parses IPv4 by regex and IPv6
 * through ipv6() and ipv6Groups(), clears host bits, and prints IPv6 through compressed(). The
 * object holds no mutable state.
 */
package cc.selnobex.kone.shared

object Names {
    /**
     * Labels are 1 to 63 characters and do not start or end with a hyphen, and at least one dot is
     * required. The last label must start with a letter, so a dotted quad never matches. Only
     * lowercase matches, so isSite needs lowercased input.
     */
    private val SITE = Regex("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]([a-z0-9-]{0,61}[a-z0-9])?")
    private val PROGRAM = Regex("[^\\\\/:*?\"<>|\\u0000-\\u001f]{1,128}\\.exe", RegexOption.IGNORE_CASE)
    private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    /**
     * Each octet is 0 to 255 with no leading zero: "01" fails.
     */
    private val IPV4 = Regex("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])")
    // Loose shape screen only; ipv6() does the actual parsing.
    private val IPV6 = Regex("[0-9a-f:]{2,39}")

    fun isSite(text: String): Boolean = SITE.matches(text)
    fun isProgram(text: String): Boolean = PROGRAM.matches(text)
    fun isPackage(text: String): Boolean = text.length <= 255 && PACKAGE.matches(text)

    /**
     * The first spelling of each name is kept, in input order, up to most names.
     */
    fun sites(names: List<String>, most: Int = 256): List<String> =
        names.map { it.trim().lowercase() }
            .filter { it.length <= 253 && SITE.matches(it) }
            .distinct()
            .take(most)

    /** Accepts URLs and plain host names; returns a bare site. */
    fun site(text: String): String? {
        val candidate = text.trim().lowercase()
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')   // drop userinfo, then any port
            .substringBefore(':')
            .removePrefix("*.")
            .removePrefix(".")
            .removeSuffix(".")
        return sites(listOf(candidate)).firstOrNull()
    }

    /**
     * Duplicates are found ignoring case; the first spelling wins, and at most 64 are kept.
     */
    fun programs(names: List<String>): List<String> =
        names.map { it.trim() }
            .filter { PROGRAM.matches(it) }
            .distinctBy { it.lowercase() }
            .take(64)

    /** A single IPv4 or IPv6 address without a prefix, in normalized form. */
    fun address(text: String): String? {
        val candidate = text.trim().lowercase()
        // With no prefix, network() appends the full width ("/32" or "/128"), which is cut off
        // next.
        if (candidate.contains('/')) return null
        return network(candidate)?.substringBefore('/')
    }

    /**
     * Normalizes an IPv4 or IPv6 address with an optional `/prefix` to its
     * network form, clearing the host bits beyond the prefix.
     * IPv4 must be an exact dotted quad; IPv4-mapped IPv6 addresses are rejected.
     */
    fun network(text: String): String? {
        val lower = text.lowercase()
        val hostText = lower.substringBefore('/')
        val prefixText = if (lower.contains('/')) lower.substringAfter('/') else null
        val host: ByteArray
        if (IPV4.matches(hostText)) {
            // The regex bounds each octet to 0..255; values above 127 wrap negative here and are
            // masked with 0xff when printed.
            host = hostText.split('.').map { it.toInt().toByte() }.toByteArray()
        } else if (hostText.contains(':') && IPV6.matches(hostText)) {
            host = ipv6(hostText) ?: return null
        } else {
            return null
        }
        // Rejects the ::ffff:0:0/96 IPv4-mapped range, written in hex groups.
        if (host.size == 16 &&
            host.take(10).all { it == 0.toByte() } &&
            host[10] == 0xff.toByte() && host[11] == 0xff.toByte()
        ) return null
        val width = host.size * 8
        val length = if (prefixText != null) {
            // The prefix must be 1 to 3 digits with no leading zero; the range check below also
            // rejects 0.
            if (prefixText.isEmpty() || prefixText.length > 1 && prefixText[0] == '0' ||
                !prefixText.all { it in '0'..'9' } || prefixText.length > 3
            ) return null
            val parsed = prefixText.toInt()
            if (parsed !in 1..width) return null
            parsed
        } else width
        for (bit in length until width) {
            host[bit / 8] = (host[bit / 8].toInt() and (0x80 ushr (bit % 8)).inv()).toByte()
        }
        // Four-byte addresses print as dotted IPv4, others as compressed IPv6.
        val printed =
            if (host.size == 4) host.joinToString(".") { (it.toInt() and 0xff).toString() }
            else compressed(host)
        return "$printed/$length"
    }

    private fun ipv6(text: String): ByteArray? {
        // Example: "fe80::1" splits into [fe80] and [1], and six zero groups are inserted between
        // them. "::" alone gives eight zeros.
        val halves = text.split("::")
        if (halves.size > 2) return null
        val left = halves[0].ipv6Groups() ?: return null
        val right = if (halves.size == 2) halves[1].ipv6Groups() ?: return null
        else emptyList()
        val groups: List<Int>
        if (halves.size == 2) {
            // "::" must stand for at least one group, so at most 7 explicit groups are allowed.
            if (left.size + right.size > 7) return null
            groups = left + List(8 - left.size - right.size) { 0 } + right
        } else {
            if (left.size != 8) return null
            groups = left
        }
        // Each group is stored big-endian: the high byte is at the even index.
        return ByteArray(16) { index ->
            (groups[index / 2] shr (if (index % 2 == 0) 8 else 0) and 0xff).toByte()
        }
    }

    /** Compressed lowercase IPv6 text; the longest run of two or more zero groups becomes `::`. */
    fun compressed(bytes: ByteArray): String {
        val groups = (0 until 8).map {
            (bytes[it * 2].toInt() and 0xff shl 8) or (bytes[it * 2 + 1].toInt() and 0xff)
        }
        var bestStart = -1
        // Starting at 1 means only runs of two or more zeros compress, and strict > keeps the
        // first of equal runs. Example: 2001:db8:0:0:1:0:0:1 becomes 2001:db8::1:0:0:1.
        var bestLength = 1
        var index = 0
        while (index < 8) {
            if (groups[index] != 0) { index++; continue }
            val start = index
            while (index < 8 && groups[index] == 0) index++
            if (index - start > bestLength) {
                bestStart = start
                bestLength = index - start
            }
        }
        val text = groups.map { it.toString(16) }
        if (bestStart < 0) return text.joinToString(":")
        // A run at either end yields an empty side, as in "::1".
        return text.take(bestStart).joinToString(":") + "::" +
            text.drop(bestStart + bestLength).joinToString(":")
    }

    private fun String.ipv6Groups(): List<Int>? {
        // An empty side of "::" means no groups.
        if (isEmpty()) return emptyList()
        return split(':').map { part ->
            if (part.isEmpty() || part.length > 4) return null
            part.toIntOrNull(16) ?: return null
        }
    }

    /** A port or a `from-to` port range (`:` also separates); no signs or leading zeros. */
    fun port(text: String): String? {
        // Example: "80:443" becomes "80-443". "1-2-3" fails because "2-3" is not a number. Equal
        // ends are allowed, as in "80-80".
        val parts = text.replace(':', '-').split('-', limit = 2)
        val first = portNumber(parts[0]) ?: return null
        if (parts.size == 1) return first.toString()
        val last = portNumber(parts[1]) ?: return null
        return if (last < first) null else "$first-$last"
    }

    fun portNumber(text: String): Int? {
        val part = text.trim()
        // The length cap keeps toInt within range, and surrounding spaces are trimmed first.
        if (part.isEmpty() || part.length > 5 || part.length > 1 && part[0] == '0') return null
        if (!part.all { it in '0'..'9' }) return null
        val value = part.toInt()
        return value.takeIf { it in 1..65535 }
    }
}
