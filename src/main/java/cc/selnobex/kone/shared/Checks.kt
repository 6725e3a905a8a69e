package cc.selnobex.kone.shared

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Diagnostics that are worth deciding rather than describing.
 */
object Checks {
    /** The title of the clock check. */
    const val CLOCK = "Clock"

    /** The clock's drift from a server's Date header, in seconds; positive means we run ahead. */
    fun skew(date: String, now: Long = System.currentTimeMillis()): Long? =
        runCatching {
            // An unparseable header gives null; the division truncates toward zero, so 1,999 ms
            // reads as 1 s.
            val server = ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
            (now - server) / 1000
        }.getOrNull()

    /**
     * Under 30 s passes, 30 to 89 s warns, and 90 s or more fails. A null skew yields no check.
     */
    fun clock(skew: Long?): Check? {
        skew ?: return null
        val off = abs(skew)
        // For example, 150 s reads "2 min", 7,200 s "2 h", and 172,800 s "2 days".
        val length = when {
            off < 90 -> "$off s"
            off < 3_600 -> "${off / 60} min"
            off < 172_800 -> "${off / 3_600} h"
            else -> "${off / 86_400} days"
        }
        val direction = if (skew > 0) "ahead" else "behind"
        return when {
            off < 30 -> Check(CLOCK, Outcome.Pass, "Right")
            off < 90 -> Check(CLOCK, Outcome.Warn, "$length $direction")
            else -> Check(CLOCK, Outcome.Fail, "$length $direction")
        }
    }

    /**
     * A findings report that reads like a checklist. The detail of the exit
     * check is left out.
     */
    fun report(checks: List<Check>, advice: String?, context: List<Pair<String, String>>): String = buildString {
        appendLine("KOne diagnosis")
        for ((name, value) in context) appendLine("$name: $value")
        appendLine()
        for (check in checks) {
            val badge = when (check.outcome) {
                Outcome.Pass -> "ok  "
                Outcome.Warn -> "warn"
                Outcome.Fail -> "FAIL"
                Outcome.Running -> "... "
            }
            // The exit check is found by its title alone.
            val detail = if (check.title == "Exit") "(left out of the report)" else check.detail
            // The padding lines up the details; trimEnd drops the trailing space when the detail
            // is empty.
            appendLine("$badge ${check.title.padEnd(9)} $detail".trimEnd())
        }
        advice?.let {
            appendLine()
            appendLine("Suggestion: $it")
        }
    }.trimEnd()
}
