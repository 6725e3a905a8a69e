package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * A short hint on when an account expires, read from an ISO offset date time. The instant and
 * the zone are parameters, so the result depends on nothing else.
 */
object Expiry {
    /**
     * The short hint, or null when there is no date, it cannot be parsed, or it is more than a
     * week out.
     */
    fun hint(expiresAt: String?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String? {
        val end = expiresAt?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() } ?: return null
        // An end equal to now already counts as expired.
        if (!end.isAfter(now)) return tr("Expired")
        // Days are counted between calendar dates in zone, not in 24-hour spans, so 23:00 to 01:00
        // the next day is one day, "tomorrow".
        val days = ChronoUnit.DAYS.between(
            now.atZone(zone).toLocalDate(),
            end.atZone(zone).toLocalDate(),
        )
        return when {
            days > 7L -> null
            days <= 0L -> tr("Expires today")
            days == 1L -> tr("Expires tomorrow")
            else -> tr("{0} days remaining", days)
        }
    }
}
