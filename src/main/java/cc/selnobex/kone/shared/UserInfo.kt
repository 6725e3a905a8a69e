package cc.selnobex.kone.shared

import java.util.Locale

/**
 * The Subscription-Userinfo convention:
 * `upload=…; download=…; total=…; expire=…` — byte counts and an expiry timestamp (Unix seconds,
 * occasionally milliseconds). The numbers are lenient tokens: each is parsed as a decimal and
 * truncated, so float spellings like `1.234E1` are accepted too.
 */
data class UserInfo(
    val upload: Long,
    val download: Long,
    val total: Long,
    val expire: Long?,
) {
    /**
     * Both counts summing past Long.MAX_VALUE would wrap negative, so the sum is pinned to the
     * maximum and reads as fully used.
     */
    val used: Long get() = (upload + download).let { if (it < 0) Long.MAX_VALUE else it }

    /**
     * A human reason to surface, or null when there is nothing worth saying. Triggers within three
     * days before expiry (and at expiry itself), and at 90% of the quota.
     */
    fun warning(name: String, now: Long): String? {
        expire?.let { e ->
            val ms = e * 1000 - now
            when {
                ms <= 0 -> return "$name has ended"
                ms < 3 * DAY -> {
                    val days = (ms / DAY).toInt()
                    // Partial days round up: 1.5 days left gives days = 1, shown as "in 2 days".
                    return "$name ends " + if (days == 0) "within a day" else "in ${days + 1} days"
                }
            }
        }
        // A zero or missing quota yields no data warning at all.
        val fraction = if (total > 0) used.toDouble() / total else 0.0
        return when {
            fraction >= 0.9 -> if (used >= total) "$name has used all its data"
                               else "$name has used ${ (fraction * 100).toInt() }% of its data"
            else -> null
        }
    }

    /** "3.2 GB of 100.0 GB", or null when the provider sent no quota — then usage alone means nothing. */
    fun usage(): String? =
        if (total > 0) "${size(used)} of ${size(total)}" else null

    companion object {
        private const val DAY = 24 * 60 * 60 * 1000L
        private const val MILLIS = 100_000_000_000L // above this an `expire` value is taken as milliseconds

        fun parse(header: String?): UserInfo? {
            if (header.isNullOrBlank()) return null
            val fields = header.split(';', ',').mapNotNull { part ->
                val key = part.substringBefore('=', "").trim().lowercase()
                val value = part.substringAfter('=', "").trim().toDoubleOrNull()
                // Negative, non-finite or NaN values are rejected like any other token we cannot read.
                if (key.isNotEmpty() && value != null && value >= 0 && value.let { kotlin.math.abs(it) <= Double.MAX_VALUE }) key to value.toLong() else null
            }.toMap()
            // A header with only unknown keys gives null rather than an all-zero record.
            if (fields.keys.none { it == "upload" || it == "download" || it == "total" || it == "expire" }) return null
            return UserInfo(
                upload = fields["upload"] ?: 0,
                download = fields["download"] ?: 0,
                total = fields["total"] ?: 0,
                expire = fields["expire"]?.takeIf { it > 0 }?.let { if (it > MILLIS) it / 1000 else it },
            )
        }

        fun size(bytes: Long): String = when {
            bytes < 1024 -> "$bytes B"
            // Locale.ROOT keeps the decimal point a dot whatever the device locale.
            bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
            bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024)
            else -> String.format(Locale.ROOT, "%.2f GB", bytes / 1024.0 / 1024 / 1024)
        }
    }
}
