package cc.selnobex.kone.app

import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import java.security.SecureRandom
import java.util.HexFormat
import kotlin.concurrent.thread

/** Keeps one running KOne per folder and forwards messages from later starts to it. */
class SingleInstance(private val folder: File) {
    // Held so the lock lasts as long as this instance.
    private var lock: FileLock? = null

    /**
     * Takes the instance lock and listens for messages from later starts. When another instance holds the lock,
     * sends it [message] over the loopback and returns false.
     */
    fun claim(message: String, onMessage: (String) -> Unit): Boolean {
        folder.mkdirs()
        val channel = RandomAccessFile(File(folder, "instance.lock"), "rw").channel
        // A lock held by another process gives null; one held in this JVM throws, and runCatching
        // turns that into null too.
        val held = runCatching { channel.tryLock() }.getOrNull()
        if (held == null) {
            channel.close()
            pass(message)
            return false
        }
        lock = held
        val token = HexFormat.of().formatHex(ByteArray(16).also { SecureRandom().nextBytes(it) })
        val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
        // Written as "port token" on one line, the format pass() splits on.
        File(folder, "instance.port").writeText("${server.localPort} $token")
        thread(name = "kone-instance", isDaemon = true) {
            while (true) {
                // A failed accept ends the listener thread.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // Only a message that proves itself with the token is passed on.
                runCatching {
                    client.use {
                        // readText waits for the sender to close, so the timeout stops a silent
                        // client from blocking the listener.
                        it.soTimeout = 3_000
                        val lines = it.getInputStream().bufferedReader().readText().lines()
                        // Only the second line is used, and only up to 1024 characters.
                        if (lines.firstOrNull() == "KONE $token") lines.getOrNull(1)?.takeIf { line -> line.length <= 1024 }?.let(onMessage)
                    }
                }
            }
        }
        return true
    }

    private fun pass(message: String) {
        // Any failure here is dropped, and claim still returns false.
        runCatching {
            // The running instance left its port and token in the port file.
            val (port, token) = File(folder, "instance.port").readText().trim().split(' ')
            Socket(InetAddress.getLoopbackAddress(), port.toInt()).use { socket ->
                socket.getOutputStream().write("KONE $token\n$message\n".toByteArray())
            }
        }
    }
}
