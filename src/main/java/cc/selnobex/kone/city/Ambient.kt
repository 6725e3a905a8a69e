package cc.selnobex.kone.city

import androidx.compose.runtime.internal.StabilityInferred
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/** Plays the ambient soundscape on a background daemon thread. */
@StabilityInferred(parameters = 0) class Ambient {
    @Volatile var mix: Soundscape.Mix? = null
        set(value) {
            field = value
            // Setting null starts nothing; the running loop stops on its own once the sound falls
            // silent.
            if (value != null) start()
        }

    private var player: Thread? = null

    @Synchronized private fun start() {
        if (player?.isAlive == true) return
        player = Thread({ play() }, "KOne sound").apply { isDaemon = true }.also(Thread::start)
    }

    private fun play() {
        val scape = Soundscape()
        val format = AudioFormat(scape.rate.toFloat(), 16, 1, true, false)
        val line = runCatching {
            (AudioSystem.getSourceDataLine(format) as SourceDataLine).apply {
                // Buffer of rate/5 samples at two bytes each, so 0.2 seconds of sound; 44100 Hz
                // gives 17640 bytes.
                open(format, scape.rate / 5 * 2)
            }
        }.getOrNull() ?: return
        line.start()
        // 20 ms of samples per block, so the mix is checked often.
        val block = FloatArray(scape.rate / 50)
        val bytes = ByteArray(block.size * 2)
        // One second before time zero, so the first pass follows the mix.
        var followed = -1.0
        try {
            while (true) {
                // Follow the wanted mix at most every 0.2 seconds of sound time.
                val wanted = mix
                if (scape.time - followed >= 0.2) {
                    scape.follow(wanted)
                    followed = scape.time
                }
                // Nothing playing, nothing to follow: stop until the mix returns.
                if (wanted == null && scape.silent) { line.drain(); break }
                scape.render(block)
                // 16-bit little-endian samples.
                for (i in block.indices) {
                    val s = (block[i] * Short.MAX_VALUE).toInt()
                    bytes[i * 2] = s.toByte()
                    bytes[i * 2 + 1] = (s shr 8).toByte()
                }
                line.write(bytes, 0, bytes.size)
            }
        } finally {
            line.close()
        }
        // Cleared under the lock so start() below launches a new thread instead of seeing this
        // dying, still-alive one.
        synchronized(this) { player = null }
        // A mix that arrived after the drain has no one to start it: do not miss it.
        if (mix != null) start()
    }
}
