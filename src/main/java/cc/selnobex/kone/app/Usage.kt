/*
 * Keeps a per-day tally of downloaded and uploaded bytes, loaded once from a properties file when
 * constructed and written back by save. Each add updates the entry for the injected date and saves
 * when a minute has passed since the last save, while today and month read the same map. Every
 * public method holds the instance lock, so the map and the file are never used from two threads
 * at once.
 */
package cc.selnobex.kone.app

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.HashMap
import java.util.Properties

///
/// Bytes the device moved, by day, on this machine.
///
class Usage(
    private val file: File,
    private val date: () -> LocalDate = LocalDate::now
) {
    private val days = HashMap<LocalDate, Used>()
    /**
     * Bytes added since the last successful write; while it is zero, save leaves the file alone.
     */
    private var unsaved = 0L
    private var savedAt = 0L

    init {
        val saved = Properties()
        // A missing or unreadable file just leaves the map empty.
        runCatching { file.inputStream().use(saved::load) }
        for (name in saved.stringPropertyNames()) {
            val day = runCatching { LocalDate.parse(name) }.getOrNull() ?: continue
            val part = saved.getProperty(name).split(',')
            // The continue inside the arguments drops any day whose value lacks either number.
            days[day] = Used(
                part.getOrNull(0)?.trim()?.toLongOrNull() ?: continue,
                part.getOrNull(1)?.trim()?.toLongOrNull() ?: continue
            )
        }
    }

    ///
    /// One report. Saving happens at most once a minute, however many reports arrive.
    ///
    @Synchronized
    fun add(down: Long, up: Long, now: Long = System.currentTimeMillis()) {
        if (down <= 0 && up <= 0) {
            return
        }
        val day = date()
        val used = days[day] ?: Used(0, 0)
        days[day] = Used(used.down + down.coerceAtLeast(0), used.up + up.coerceAtLeast(0))
        unsaved += down + up

        // With savedAt at 10,000, a report at 69,999 waits and one at 70,000 saves.
        if (now - savedAt >= 60_000L) {
            save(now)
        }
    }

    @Synchronized
    fun today() = days[date()] ?: Used(0, 0)

    @Synchronized
    fun month(): Used {
        val day = date()
        return days.filterKeys { it.year == day.year && it.month == day.month }
            .values
            .fold(Used(0, 0)) { sum, used -> Used(sum.down + used.down, sum.up + used.up) }
    }

    ///
    /// Days before the start of last month are dropped, so the file does not grow forever.
    ///
    @Synchronized
    fun save(now: Long = System.currentTimeMillis()) {
        // This is set before the early return, so an empty save still restarts the one-minute
        // wait.
        savedAt = now
        if (unsaved == 0L) {
            return
        }
        val keep = date().withDayOfMonth(1).minusMonths(1)
        days.keys.removeIf { it < keep }

        val saved = Properties()
        days.forEach { (day, used) -> saved.setProperty(day.toString(), "${used.down},${used.up}") }

        runCatching {
            file.parentFile?.mkdirs()
            // If the write fails, unsaved keeps its count, so a later save tries again.
            file.outputStream().use { saved.store(it, null) }
            unsaved = 0
        }
    }
}
