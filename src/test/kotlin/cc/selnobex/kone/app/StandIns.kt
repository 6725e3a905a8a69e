package cc.selnobex.kone.app

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** What the tests share, set once per run before anything opens a connection: the stand-ins' layout and TLS. */
internal object StandIns {
    val certs: File = Files.createTempDirectory("certs").toFile()

    init {
        // One data folder per run; the installed layout is the stand-ins' (stubs/KOne, stubs/core).
        System.setProperty("kone.data", Files.createTempDirectory("kone").toString())
        System.setProperty("jpackage.app-path", File("stubs/KOne").absolutePath)
        // The HTTPS stand-ins' certificate, trusted before anything opens a TLS connection.
        ProcessBuilder("sh", "stubs/certs.sh", certs.path).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        System.setProperty("javax.net.ssl.trustStore", File(certs, "truststore.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }

    /** Starts the HTTPS stand-in stubs/[script] on a free port and gives the port once it answers. */
    fun start(script: String, vararg extra: String): Pair<Int, Process> {
        val port = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/$script", "$port", certs.path, *extra)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 20_000
        while (runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isFailure) {
            check(server.isAlive && System.currentTimeMillis() < end) { "stubs/$script did not start" }
            Thread.sleep(50)
        }
        return port to server
    }
}
