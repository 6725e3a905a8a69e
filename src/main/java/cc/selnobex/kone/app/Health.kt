package cc.selnobex.kone.app

import kotlin.collections.ArrayDeque

// Whether each exit answers, and how fast: a short per-tag history of probe results.
class Health(private val keep: Int = 10) {

    // A null sample is a failure, a number a latency in milliseconds; only the last
    // `keep` rounds are held per tag.
    private val history = HashMap<String, ArrayDeque<Int?>>()

    @Synchronized
    fun record(tag: String, delay: Int?) {
        val tests = history.getOrPut(tag) { ArrayDeque() }
        // A zero or negative delay is stored as a failure, the same as null.
        tests.addLast(if (delay != null && delay > 0) delay else null)
        while (tests.size > keep) tests.removeFirst()
    }

    // Only the exits there still are.
    @Synchronized
    fun forget(keepOnly: Set<String>) { history.keys.retainAll(keepOnly) }

    // Hands the recorded history over along the given tag mapping.
    @Synchronized
    fun carry(carry: Map<String, String>) = carry(history, carry)

    // Read under the same lock that writes it.
    @Synchronized
    fun samples(tag: String): List<Int?> = history[tag]?.toList().orEmpty()

    @Synchronized
    fun loss(tag: String): Double? = history[tag]?.takeIf { it.isNotEmpty() }
        ?.let { t -> t.count { it == null }.toDouble() / t.size }

    // Length of the current run of failures, and of answers.
    @Synchronized
    fun failing(tag: String): Int = history[tag]?.reversed()?.takeWhile { it == null }?.size ?: 0
    @Synchronized
    fun answering(tag: String): Int = history[tag]?.reversed()?.takeWhile { it != null }?.size ?: 0

    // What an exit is worth measured: the median latency, plus half the spread between
    // the quartiles, plus loss weighted most of all. Null when the last round failed:
    // an exit reaching nobody does not rank on the latencies of the rounds when it answered.
    @Synchronized
    fun score(tag: String): Double? {
        val tests = history[tag] ?: return null
        if (tests.isEmpty() || tests.last() == null) return null
        val delays = tests.filterNotNull().sorted()
        if (delays.isEmpty()) return null
        val lost = tests.count { it == null }.toDouble() / tests.size
        // Example: delays 100, 120, 150, 200 over five rounds with one loss give 120 + (150 - 100)
        // / 2 + 0.2 * 10000 = 2145.
        return score(delays, 0.5) + (score(delays, 0.75) - score(delays, 0.25)) / 2 + lost * 10000
    }

    @Synchronized
    fun tested(tag: String): Boolean = history[tag]?.isNotEmpty() ?: false

    // The tag with the lowest score, or null when none of them has one.
    fun best(tags: Collection<String>): String? =
        tags.mapNotNull { tag -> score(tag)?.let { tag to it } }.minByOrNull { it.second }?.first

    // Whether a measurement is worth spending a reload on. An exit that has stopped
    // answering, or has no score, is left the moment there is anything that answers;
    // one that is alive is only left for an exit clearly faster.
    fun better(current: String?, candidate: String?): Boolean {
        if (candidate == null || candidate == current) return false
        // After FAILED failed rounds in a row, any candidate that has a score wins.
        if (current == null || failing(current) >= FAILED) return score(candidate) != null
        val now = score(current) ?: return score(candidate) != null
        val then = score(candidate) ?: return false
        // Both conditions must hold. At 200 ms now, a candidate needs under 160 ms; at 100 ms now,
        // it needs 70 ms or less.
        return then < now * 0.8 && now - then >= 30.0
    }

    /**
     * The index is truncated, so four delays at q 0.5 give index 1, the lower of the two middle
     * values.
     */
    private fun score(delays: List<Int>, q: Double): Double = delays[((delays.size - 1) * q).toInt()].toDouble()

    companion object {
        const val FAILED = 3

        const val RECOVERED = 2
    }
}
