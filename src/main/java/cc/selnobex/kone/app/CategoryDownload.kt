/*
 * Fetches a subscribed list over HTTPS, either directly or through a local HTTP proxy, sending the
 * last ETag so an unchanged list comes back as ListDownload.Same and a new one as ListDownload.Got
 * with its bytes and ETag. Every failure is raised as an IOException with a translated message.
 * singBoxReads separately checks a downloaded file by passing the core a one-rule config on stdin
 * and taking a zero exit code within 20 seconds as success.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.ListDownload
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonPrimitive

/** Downloading a subscribed hosted list. */
object CategoryDownload {

    /** The biggest list that is accepted. */
    private const val MOST_BYTES = 4 * 1024 * 1024

    /** @param viaPort a local HTTP proxy port, or null to go out directly. */
    fun download(url: String, etag: String?, viaPort: Int?): ListDownload {
        // A non-HTTPS address fails here with IllegalArgumentException, before any connection is
        // made.
        require(url.startsWith("https://")) { tr("HTTPS only") }
        // A new client is built on each call, and Redirect.NORMAL will not follow a redirect from
        // HTTPS down to HTTP.
        val http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .proxy(
                if (viaPort != null) {
                    ProxySelector.of(InetSocketAddress("127.0.0.1", viaPort))
                } else {
                    HttpClient.Builder.NO_PROXY
                },
            )
            .build()
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofSeconds(30))
            .header("User-Agent", "KOne")
            .GET()
            .apply { if (etag != null) header("If-None-Match", etag) }
            .build()
        // The original IOException is replaced, so its cause and message are not kept.
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: IOException) {
            throw IOException(tr("Could not reach the list's server"))
        }
        // use closes the body stream on every branch, including the ones that throw.
        return response.body().use { body ->
            when {
                response.statusCode() == 304 -> ListDownload.Same
                response.statusCode() == 404 -> throw IOException(tr("No such list"))
                // Only a final answer that still came over HTTPS is accepted.
                response.statusCode() == 200 &&
                    response.uri().scheme.equals("https", ignoreCase = true) -> {
                    // The size is checked after each 64 KiB chunk, so exactly 4,194,304 bytes
                    // pass, while 4,194,305 fail once that chunk has been buffered.
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(64 * 1024)
                    while (true) {
                        val read = body.read(chunk)
                        if (read < 0) break
                        buffer.write(chunk, 0, read)
                        if (buffer.size() > MOST_BYTES) throw IOException(tr("The list is too large"))
                    }
                    // The ETag is null when the response has no such header.
                    ListDownload.Got(buffer.toByteArray(), response.headers().firstValue("ETag").orElse(null))
                }
                else -> throw IOException(tr("The server answered {0}", response.statusCode()))
            }
        }
    }

    /** Whether sing-box itself reads the file as a binary rule-set. */
    fun singBoxReads(core: File, file: File): Boolean = runCatching {
        // Backslashes become forward slashes, and JsonPrimitive quotes and escapes the path so
        // that it stays valid JSON.
        val path = file.absolutePath.replace('\\', '/')
        val config =
            """{"route":{"rule_set":[{"type":"local","tag":"check","format":"binary",""" +
                """"path":${JsonPrimitive(path)}}]}}"""
        // Output and error are merged and discarded so that a full pipe cannot stall the process,
        // which means only the exit code is used.
        val process = ProcessBuilder(core.path, "check", "-c", "stdin", "--disable-color")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Closing stdin marks the end of the config that the check command reads.
        process.outputStream.use { it.write(config.toByteArray()) }
        // After 20 seconds without exiting, the process is killed and the result is false, and any
        // exception along the way also gives false through getOrDefault.
        if (process.waitFor(20, TimeUnit.SECONDS)) process.exitValue() == 0 else false.also {
            process.destroyForcibly()
        }
    }.getOrDefault(false)
}
