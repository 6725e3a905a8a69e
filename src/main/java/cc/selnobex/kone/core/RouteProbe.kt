package cc.selnobex.kone.core

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

/**
 * Opens a connection to a site and watches the core's connection list to see whether the
 * connection shows up there.
 */
object RouteProbe {
    sealed interface Found {
        /** A core connection to the site, preferably one attributed to this program. */
        data class Carried(val connection: CoreConnection) : Found

        /** No matching connection appeared in the core before the wait ran out. */
        data object Unseen : Found

        /** The site's name could not be resolved. */
        data object NoName : Found
    }

    // File name of this process's executable, used to prefer connections attributed to it.
    private val own = ProcessHandle.current().info().command().map { File(it).name }.orElse(null)

    /**
     * Connects to [site] on port 443, either through an HTTP CONNECT to the local [viaPort] or
     * directly with a TLS handshake, then polls [api] for a matching connection for up to
     * [waitMillis] milliseconds.
     */
    fun find(site: String, viaPort: Int?, api: ClashApi, waitMillis: Long = 3000): Found {
        val socket = Socket()
        return try {
            if (viaPort != null) {
                // Through the local proxy, the CONNECT response is never read. Sending the request
                // is enough to make the core open the connection.
                socket.connect(InetSocketAddress("127.0.0.1", viaPort), 3000)
                socket.getOutputStream().write(
                    "CONNECT $site:443 HTTP/1.1\r\nHost: $site:443\r\n\r\n".toByteArray(),
                )
                socket.getOutputStream().flush()
            } else {
                // The name is resolved here. A failed lookup makes connect throw
                // UnknownHostException, so NoName can only come from this direct path.
                socket.connect(InetSocketAddress(site, 443), 3000)
                val tls = (SSLSocketFactory.getDefault() as javax.net.ssl.SSLSocketFactory)
                    .createSocket(socket, site, 443, false) as SSLSocket
                tls.soTimeout = waitMillis.toInt()
                // The handshake runs on its own thread so polling starts right away.
                thread(isDaemon = true, name = "route-probe") {
                    // Handshake errors are ignored. Only the resulting connection matters.
                    runCatching { tls.startHandshake() }
                }
            }
            val deadline = System.currentTimeMillis() + waitMillis
            while (System.currentTimeMillis() < deadline) {
                // A null reply from the API counts as no connections, and polling goes on.
                val opened = api.connections()
                    ?.connections.orEmpty()
                    .filter { it.target.equals("$site:443", ignoreCase = true) }
                // A connection attributed to this executable wins. Otherwise any connection to the
                // target is accepted, including when own is null.
                val carried = opened.firstOrNull { own != null && it.program.equals(own, ignoreCase = true) }
                    ?: opened.firstOrNull()
                if (carried != null) return Found.Carried(carried)
                // Polling every 150 ms gives about 20 polls at the default 3000 ms wait.
                Thread.sleep(150)
            }
            Found.Unseen
        } catch (_: UnknownHostException) {
            Found.NoName
        } catch (_: IOException) {
            Found.Unseen
        } finally {
            // Closing the underlying socket also ends the TLS socket layered on it.
            runCatching { socket.close() }
        }
    }
}
