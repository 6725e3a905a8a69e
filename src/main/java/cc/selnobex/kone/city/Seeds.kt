package cc.selnobex.kone.city

/** Deterministic seeds and random streams, so every scene moves the same way on every run. */
object Seeds {
    /** A 32-bit FNV-1a hash of the text. */
    fun of(text: String): Int {
        var h = -0x7ee3623b // 2166136261
        for (c in text) {
            h = h xor c.code
            h *= 16777619
        }
        return h
    }

    /** A value in [0, 1) fixed by seed and step. */
    fun unitHash(seed: Int, step: Int): Double {
        var z = seed * -0x61c88647 + step * 0x27d4eb2d
        z = (z xor (z ushr 15)) * -0x7a143595
        z = (z xor (z ushr 13)) * -0x3d4d51cb
        z = z xor (z ushr 16)
        return (z.toUInt().toDouble()) / 4294967296.0
    }

    /** A small seeded stream (mulberry32) of values in [0, 1). */
    class Random(seed: Int) {
        private var state = seed

        fun next(): Double {
            state += 0x6d2b79f5
            var t = state
            t = (t xor (t ushr 15)) * (t or 1)
            t = t xor (t + (t xor (t ushr 7)) * (t or 61))
            return (t xor (t ushr 14)).toUInt().toDouble() / 4294967296.0
        }
    }
}
