/*
 * Stands in for a sound device, so Java Sound code can open and write a line on a machine without
 * audio hardware. The mixer and its single source line are both dynamic proxies made by stand.
 * stand answers the named methods from a lambda and gives false, zero or null for everything else.
 * The provider returns the same mixer for every request, and the mixer returns the same line.
 * Writes are decoded as 16-bit little-endian samples, and their largest magnitude is kept in peak.
 */
package cc.selnobex.kone.city

import java.lang.reflect.Proxy
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider
import kotlin.math.abs
import kotlin.math.max

/**
 * Stand-in for a sound device (this machine has none): one mixer whose source line takes any
 * 16-bit PCM samples and keeps their loudest value in [peak]. Registered for the tests through
 * META-INF/services.
 */
class NullAudio : MixerProvider() {
    companion object {
        @Volatile var peak = 0
        private val info = object : Mixer.Info("Null audio", "KOne tests", "stand-in", "1") {}
        /**
         * The line's format is 44.1 kHz, 16-bit, mono, signed and little-endian, since the last
         * argument false means not big-endian.
         */
        private val lineInfo = DataLine.Info(SourceDataLine::class.java, AudioFormat(44_100f, 16, 1, true, false))

        /**
         * A proxy that returns null for a primitive return type throws NullPointerException, so
         * unanswered methods returning boolean, int, long or float get false or zero instead. A
         * lambda result of null falls through to the same defaults.
         */
        private fun <T> stand(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                answer(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> 0
                    Long::class.javaPrimitiveType -> 0L
                    Float::class.javaPrimitiveType -> 0f
                    else -> null
                }
            })

        private val line: SourceDataLine = stand(SourceDataLine::class.java) { name, args ->
            when (name) {
                "write" -> {
                    val bytes = args[0] as ByteArray
                    // Each sample is two bytes, read from offset args[1] over args[2] bytes.
                    for (i in args[1] as Int until (args[1] as Int) + (args[2] as Int) step 2) {
                        // The low byte is masked to 0..255, and the high byte stays signed and is
                        // shifted by 8, so the sample keeps its sign. For example, bytes 0x00 and
                        // 0x80 give -32768, which counts as 32768.
                        peak = max(peak, abs((bytes[i].toInt() and 255) or (bytes[i + 1].toInt() shl 8)))
                    }
                    // Each write blocks for 20 ms, then reports the whole requested byte count as
                    // written.
                    Thread.sleep(20)
                    args[2]
                }
                "getLineInfo" -> lineInfo
                "getFormat" -> lineInfo.formats[0]
                "isOpen" -> true
                else -> null
            }
        }

        private val mixer: Mixer = stand(Mixer::class.java) { name, args ->
            when (name) {
                "getMixerInfo" -> info
                "getSourceLineInfo" -> arrayOf<Line.Info>(lineInfo)
                "getTargetLineInfo" -> emptyArray<Line.Info>()
                "isLineSupported" -> (args[0] as Line.Info).lineClass == SourceDataLine::class.java
                "getLine" -> line
                "getMaxLines" -> -1
                "getLineInfo" -> Line.Info(Mixer::class.java)
                "getSourceLines", "getTargetLines" -> emptyArray<Line>()
                else -> null
            }
        }
    }

    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(info)
    /**
     * The info argument is ignored; every request gets the one mixer.
     */
    override fun getMixer(info: Mixer.Info?): Mixer = mixer
}
