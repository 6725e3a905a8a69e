/*
 * Starts the core binary with its profile written to stdin, then streams the core's combined
 * output lines to onLine on a daemon thread. start and stop share the one process field and are
 * synchronized, and start stops any earlier process first.
 */
package cc.selnobex.kone.core

import java.io.File
import java.util.concurrent.TimeUnit

/** Runs the core as a child of this app, with the profile piped in on stdin. */
class LocalCore(
    private val core: File,
    private val onLine: (String) -> Unit,
) {
    private var process: Process? = null

    @Synchronized
    fun start(config: String): Boolean {
        stop()
        val started = runCatching {
            ProcessBuilder(core.path, "run", "-c", "stdin", "--disable-color")
                .directory(core.parentFile)
                .redirectErrorStream(true)
                .start()
        }.getOrNull() ?: return false
        Children.tie(started)
        runCatching {
            // use closes stdin after the write, ending the profile; a failed write is ignored and
            // start still reports true.
            started.outputStream.use { it.write(config.toByteArray()) }
        }
        Thread({
            runCatching { started.inputStream.bufferedReader().forEachLine(onLine) }
        }, "KOne core lines").apply {
            isDaemon = true
            start()
        }
        process = started
        return true
    }

    @Synchronized
    fun stop() {
        process?.let {
            it.destroy()
            // The core gets three seconds to quit after destroy before it is killed forcibly.
            if (!it.waitFor(3, TimeUnit.SECONDS)) {
                it.destroyForcibly()
            }
        }
        process = null
    }

    val running: Boolean @Synchronized get() = process?.isAlive == true
    /**
     * Reads plain "exited" while the core still runs or none was started.
     */
    val end: String @Synchronized get() = process?.takeIf { !it.isAlive }?.let { "exited ${it.exitValue()}" } ?: "exited"
}
