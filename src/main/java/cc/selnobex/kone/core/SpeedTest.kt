/*
 * Measures download and upload throughput in Mbps through a local HTTP proxy port. run builds one
 * proxied client, then times a GET that streams a large body and a POST of a zero-filled buffer,
 * one after the other. Any exception, bad status or too-short timing yields null for that
 * direction only, so a Speed can be partly filled.
 */
package cc.selnobex.kone.core

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Speed test through the running proxy's local HTTP inbound. */
class SpeedTest(
    private val downUrl: String = "https://speed.cloudflare.com/__down?bytes=$DOWN_BYTES",
    private val upUrl: String = "https://speed.cloudflare.com/__up",
    private val seconds: Long = 10,
    private val upBytes: Int = UP_BYTES,
) {
    /**
     * Download then upload. Blocking; call from a worker thread.
     * [port] is the running proxy's local HTTP inbound.
     */
    fun run(port: Int): Speed {
        // Every request goes through an HTTP proxy on the loopback address at the given port;
        // connecting is capped at 8 seconds.
        val client = HttpClient.newBuilder()
            .proxy(ProxySelector.of(InetSocketAddress("127.0.0.1", port)))
            .connectTimeout(Duration.ofSeconds(8))
            .build()
        return Speed(download(client), upload(client))
    }

    private fun download(client: HttpClient): Double? = runCatching {
        val req = HttpRequest.newBuilder(URI(downUrl))
            .timeout(Duration.ofSeconds(seconds + 8)).GET().build()
        val resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream())
        // The `return null` leaves download itself, since runCatching and use are inline; use
        // closes the stream on every path.
        resp.body().use { stream ->
            if (resp.statusCode() != 200) return null
            measure(stream)
        }
    }.getOrNull()

    // Cap by a wall-clock deadline (measured window starts after the first chunk); only read() blocks past it
    // on a stalled link.
    @Throws(IOException::class)
    private fun measure(stream: InputStream): Double? {
        val buf = ByteArray(65536)
        var total = 0L
        var start = 0L
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (System.nanoTime() < deadline) {
            val n = stream.read(buf)
            if (n < 0) break
            // The first chunk only starts the clock and its bytes are not counted, keeping time to
            // first byte out of the rate: 12,500,000 counted bytes over 5 s gives 12.5e6*8/5/1e6 =
            // 20 Mbps.
            if (start == 0L) start = System.nanoTime() else total += n
        }
        val elapsed = (System.nanoTime() - start) / 1e9
        return if (start == 0L || elapsed <= 0.01 || total == 0L) null
        else total * 8 / elapsed / 1e6
    }

    private fun upload(client: HttpClient): Double? = runCatching {
        val data = ByteArray(upBytes)
        val req = HttpRequest.newBuilder(URI(upUrl))
            .timeout(Duration.ofSeconds(seconds + 8))
            .POST(HttpRequest.BodyPublishers.ofByteArray(data)).build()
        // The timer spans the whole exchange from sending to the response, so 10,000,000 bytes in
        // 4 s reads as 20 Mbps.
        val t0 = System.nanoTime()
        val r = client.send(req, HttpResponse.BodyHandlers.discarding())
        val elapsed = (System.nanoTime() - t0) / 1e9
        if (r.statusCode() !in 200..299 || elapsed <= 0.01) null else data.size * 8 / elapsed / 1e6
    }.getOrNull()

    companion object {
        // Fills the byte count in the default download URL; measure may stop at its deadline
        // before the whole body arrives.
        const val DOWN_BYTES = 25_000_000
        const val UP_BYTES = 10_000_000
    }
}
