package cc.selnobex.kone.app

import cc.selnobex.kone.core.CoreConnection
import java.io.File
import java.time.LocalDate
import java.util.HashMap
import java.util.HashSet
import java.util.Properties

class Traffic(
  private val file: File,
  private val date: () -> LocalDate = { LocalDate.now() },
) {
  // Per-day totals keyed by connection attribution for top views and daily total rows.
  private val days = HashMap<LocalDate, HashMap<String, Used>>()

  // Cumulative counters seen on the previous poll, keyed by connection id.
  private val seen = HashMap<String, Pair<Long, Long>>()
  private var unsaved = false
  private var savedAt = 0L

  init {
    val values = Properties()
    runCatching { file.inputStream().use(values::load) }
    values.stringPropertyNames().forEach { key ->
      val parts = key.split('|', limit = 3)
      // Stored keys are "date|by|name". The limit of 3 lets a name keep its own '|'. Rows with an
      // unknown by or an empty name are dropped.
      if (parts.size != 3 || TrafficBy.entries.none { it.key == parts[1] } || parts[2].isEmpty()) return@forEach
      val date = runCatching { LocalDate.parse(parts[0]) }.getOrNull() ?: return@forEach
      val bytes = values.getProperty(key).split(',')
      // A count that is missing, unparsable or negative drops the whole row.
      val down = bytes.getOrNull(0)?.trim()?.toLongOrNull()?.takeIf { it >= 0 } ?: return@forEach
      val up = bytes.getOrNull(1)?.trim()?.toLongOrNull()?.takeIf { it >= 0 } ?: return@forEach
      days.getOrPut(date, ::HashMap)["${parts[1]}|${parts[2]}"] = Used(down, up)
    }
  }

  /**
   * Add every connection's byte delta since the last sample into its node and app's day.
   *
   * @param connections connections with their cumulative byte counters.
   * @param nodeName resolves a connection's via tag into a node name.
   * @param now system wall-clock time used for the save interval.
   */
  @Synchronized
  fun sample(
    connections: List<CoreConnection>,
    nodeName: (String) -> String,
    now: Long = System.currentTimeMillis(),
  ) {
    val today = days.getOrPut(date(), ::HashMap)
    val active = HashSet<String>(connections.size)
    connections.forEach { connection ->
      active.add(connection.id)
      val (seenDown, seenUp) = seen[connection.id] ?: (0L to 0L)
      // The counters are stored before the zero check, so idle connections still refresh their
      // baseline.
      seen[connection.id] = connection.down to connection.up
      // A counter lower than its stored value counts as zero rather than negative. A connection
      // not yet in seen counts its full cumulative bytes.
      val down = (connection.down - seenDown).coerceAtLeast(0)
      val up = (connection.up - seenUp).coerceAtLeast(0)

      // Skip connections that moved no bytes since the last sample.
      if (down == 0L && up == 0L) return@forEach
      // An empty or "direct" via is never passed to nodeName.
      val node = if (connection.via.isEmpty() || connection.via == "direct") DIRECT else nodeName(connection.via)
      today.add("${TrafficBy.Node.key}|$node", down, up)
      today.add("${TrafficBy.App.key}|${connection.program ?: SYSTEM}", down, up)
      unsaved = true
    }

    // Keep counters only for connections listed in this sample.
    seen.keys.retainAll(active)

    // Writes at most once per 60 s. Changes made in between wait for a later sample or an explicit
    // save.
    if (now - savedAt >= 60_000L) save(now)
  }

  /**
   * Forget the last seen counters, so the next sample counts from zero. Keeps [days].
   */
  @Synchronized
  fun forget() = seen.clear()

  /**
   * [span] days of totals aggregated by [by], largest first.
   *
   * @param by which attribution to group by.
   * @param span number of days to aggregate, ending today; 1 for today.
   */
  @Synchronized
  fun top(by: TrafficBy, span: Int): List<Pair<String, Used>> {
    // A span of 1 gives today only, 7 gives today and six prior days, and 0 or less gives nothing.
    val since = date().minusDays(span - 1L)
    val sums = HashMap<String, Used>()
    days.filterKeys { it >= since }.values.forEach { day ->
      day.forEach { (key, used) ->
        if (!key.startsWith("${by.key}|")) return@forEach
        val name = key.substringAfter('|')
        val old = sums[name] ?: Used(0, 0)
        sums[name] = Used(old.down + used.down, old.up + used.up)
      }
    }
    return sums.entries.map { it.key to it.value }.sortedByDescending { it.second.total }
  }

  /** Oldest-to-newest totals for each calendar day in [span], including quiet days. */
  @Synchronized
  fun daily(span: Int): List<Pair<LocalDate, Used>> {
    val today = date()
    return (span - 1 downTo 0).map { ago ->
      val day = today.minusDays(ago.toLong())
      // Use node-level rows so each connection and byte is counted once.
      val total = days[day].orEmpty()
        .filterKeys { it.startsWith("${TrafficBy.Node.key}|") }
        .values
        .fold(Used(0, 0)) { sum, used -> Used(sum.down + used.down, sum.up + used.up) }
      day to total
    }
  }

  /**
   * Persist the totals if anything changed; also drops days older than [KEEP_DAYS].
   *
   * @param now system wall-clock time of this save, used for the save interval.
   */
  @Synchronized
  fun save(now: Long = System.currentTimeMillis()) {
    // The interval restarts even when nothing is written.
    savedAt = now
    if (!unsaved) return
    // With KEEP_DAYS 31 this keeps today plus the 30 days before it.
    val oldestKept = date().minusDays(KEEP_DAYS.toLong() - 1)
    days.keys.removeIf { it < oldestKept }
    // Each day keeps at most MOST names per attribution. The rest are folded into OTHER.
    days.values.forEach(::trim)
    val values = Properties()
    days.forEach { (day, entries) ->
      entries.forEach { (key, used) -> values.setProperty("$day|$key", "${used.down},${used.up}") }
    }
    runCatching {
      file.parentFile?.mkdirs()
      file.outputStream().use { values.store(it, null) }
      // On a failed write, unsaved stays true, so the next save retries.
      unsaved = false
    }
  }

  private fun HashMap<String, Used>.add(key: String, down: Long, up: Long) {
    val old = this[key] ?: Used(0, 0)
    this[key] = Used(old.down + down, old.up + up)
  }

  private fun trim(day: HashMap<String, Used>) {
    TrafficBy.entries.forEach { by ->
      val bucket = "${by.key}|$OTHER"
      val parts = day.filter { it.key.startsWith("${by.key}|") && it.key != bucket }
        .entries.sortedByDescending { it.value.total }
      // OTHER is not ranked and only grows.
      if (parts.size <= MOST) return@forEach
      parts.drop(MOST).forEach { (key, used) ->
        day.remove(key)
        day.add(bucket, used.down, used.up)
      }
    }
  }

  companion object {
    const val KEEP_DAYS = 31
    const val MOST = 40
    const val DIRECT = "Direct"
    const val OTHER = "Other"
    const val SYSTEM = "Unknown program"
  }
}
