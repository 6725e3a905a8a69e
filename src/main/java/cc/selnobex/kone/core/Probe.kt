package cc.selnobex.kone.core

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A separate core process used only to measure connectivity. The config is fed to the core
 * through stdin and its output is discarded.
 */
class Probe(private val core: File) {
    private var process: Process? = null

    /** Stops any running probe and starts a new one with [config]; returns false if it could not start. */
    @Synchronized
    fun start(config: String): Boolean {
        // Stopping first means at most one probe process is tracked at a time.
        stop()
        val started = runCatching {
            ProcessBuilder(core.path, "run", "-c", "stdin", "--disable-color")
                .directory(core.parentFile)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrNull() ?: return false
        Children.tie(started)
        runCatching {
            // Closing stdin marks the end of the config. A failed write is ignored, but the
            // process is still kept so stop() can end it.
            started.outputStream.use { it.write(config.toByteArray(Charsets.UTF_8)) }
        }
        process = started
        return true
    }

    @Synchronized
    fun stop() {
        process?.let { probe ->
            probe.destroy()
            // Give the core 3 seconds to exit after a normal termination request, then kill it.
            if (!probe.waitFor(3, TimeUnit.SECONDS)) {
                probe.destroyForcibly()
            }
        }
        process = null
    }

    @get:Synchronized
    val running: Boolean get() = process?.isAlive == true
}
