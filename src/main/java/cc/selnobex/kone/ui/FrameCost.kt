package cc.selnobex.kone.ui

/**
 * Models what recent frames cost, as an exponential moving average of the frame time in milliseconds.
 */
class FrameCost {
    /** Average milliseconds per frame; 0 until the first frame is added. */
    var millis: Double = 0.0
        private set

    fun add(nanos: Long) {
        val now = nanos / 1_000_000.0
        // The first frame seeds the average; later frames weigh 5%: an average of 16 ms and a 36
        // ms frame give 17.
        millis = if (millis == 0.0) now else millis * 0.95 + now * 0.05
    }

    /** Animation rate for the current workload: 1000 / (5 × average ms), kept within [least]..[most]. */
    fun perSecond(most: Int, least: Int): Int =
        if (millis <= 0.0) most else (1_000 / (millis * 5)).toInt().coerceIn(least, most)
}
