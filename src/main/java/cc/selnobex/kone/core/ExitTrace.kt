package cc.selnobex.kone.core

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The exit IP address of the client, read from the `ip=` field of the
 * Cloudflare trace endpoint.
 */
object ExitTrace {

    /**
     * With no proxy, direct detection reports the machine's own exit, not a system proxy's.
     * Redirects are never followed.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .proxy(HttpClient.Builder.NO_PROXY)
        .connectTimeout(Duration.ofSeconds(4))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    /**
     * The exit IP address as reported, or null on any failure — no network,
     * no connection, or an answer that does not contain a plausible
     * address. Nothing thrown by the transport escapes.
     *
     * [viaPort] makes the request through a local proxy on that port rather
     * than directly.
     */
    fun detect(viaPort: Int? = null): String? = runCatching {
        val httpClient =
            if (viaPort == null) {
                client
            } else {
                // A new client is built for each proxied call, since the proxy is fixed when a
                // client is built.
                HttpClient.newBuilder()
                    .proxy(ProxySelector.of(InetSocketAddress("127.0.0.1", viaPort)))
                    .connectTimeout(Duration.ofSeconds(4))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build()
            }
        val request = HttpRequest.newBuilder(URI("https://www.cloudflare.com/cdn-cgi/trace"))
            .timeout(Duration.ofSeconds(4))
            .header("Accept", "text/plain")
            .GET()
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // Only the first 2048 characters are parsed, which bounds the work on an oversized body.
        if (response.statusCode() == 200) parse(response.body().take(2048)) else null
    }.getOrNull()

    /**
     * The value of the trace's `ip=` field, validated as an address literal:
     * only hex digits, colons and dots are accepted for IPv6 and strict
     * dotted quads for IPv4 before parsing, so no host name reaches the
     * resolver. Wildcard, loopback, link-local, site-local and multicast
     * addresses are rejected. Returns null rather than echoing anything it
     * does not recognise.
     */
    fun parse(trace: String): String? {
        val value = trace.lineSequence()
            .firstOrNull { it.startsWith("ip=") }
            ?.removePrefix("ip=")
            ?.trim()
            .orEmpty()
        // 45 characters is the longest textual IPv6 address, including one with an embedded IPv4
        // tail.
        if (value.isEmpty() || value.length > 45) return null
        if (value.contains(':')) {
            // With only hex digits, colons and dots allowed, getByName parses a literal and does
            // no name lookup.
            if (value.any { it !in "0123456789abcdefABCDEF:." }) return null
        } else {
            val parts = value.split('.')
            if (
                parts.size != 4 ||
                parts.any { part ->
                    part.isEmpty() ||
                        part.length > 3 ||
                        part.any { it !in '0'..'9' } ||
                        (part.length > 1 && part[0] == '0') ||
                        part.toInt() > 255
                }
            ) {
                return null
            }
        }
        val addr = runCatching { InetAddress.getByName(value) }.getOrNull() ?: return null
        if (
            addr.isAnyLocalAddress ||
            addr.isLoopbackAddress ||
            addr.isLinkLocalAddress ||
            addr.isSiteLocalAddress ||
            addr.isMulticastAddress
        ) {
            return null
        }
        return value
    }
}
