package cc.selnobex.kone.core

import cc.selnobex.kone.shared.Checks
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Asks a few well-known, plain-HTTP endpoints whether they answer as usual, to tell an open
 * network from one behind a sign-in page or from no network at all.
 */
object NetworkReach {
    val TARGETS =
        listOf(
            Target("http://1.1.1.1/cdn-cgi/trace") { code, body ->
                code == 200 && "fl=" in body && "h=1.1.1.1" in body
            },
            Target("http://223.5.5.5/resolve?name=www.example.com&type=1") { code, body ->
                code == 200 && body.trimStart().startsWith("{") && "\"Status\"" in body
            },
        )

    const val ANY_PAGE = "http://neverssl.com/"

    /**
     * Asks all [targets] at once; the first usual answer makes the network open, otherwise the
     * collected answers go to [verdict].
     *
     * @param viaPort when set, the requests go through the HTTP proxy on this local port.
     */
    fun check(
        viaPort: Int? = null,
        targets: List<Target> = TARGETS,
        timeoutMillis: Long = 5_000L,
    ): ReachCheck {
        val client =
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(timeoutMillis))
                .followRedirects(HttpClient.Redirect.NEVER)
                .proxy(viaPort?.let { ProxySelector.of(InetSocketAddress("127.0.0.1", it)) } ?: HttpClient.Builder.NO_PROXY)
                .build()
        // Holds the skew from the first usual answer; compareAndSet keeps later answers from
        // overwriting it.
        val clock = AtomicReference<Long?>()
        val asked =
            targets.map { target ->
                val request =
                    HttpRequest.newBuilder(URI(target.url))
                        .timeout(Duration.ofMillis(timeoutMillis))
                        .header("Cache-Control", "no-cache")
                        .GET()
                        .build()
                client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                    .thenApply { answer(target, clock, it) }
                    .exceptionally { Heard.Nothing }
            }
        val heard = mutableListOf<Heard>()
        // One shared deadline of twice the timeout bounds the whole wait, not each target: with
        // 5000 ms, all answers together get at most 10 s.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis * 2)
        for (future in asked) {
            val left = (deadline - System.nanoTime()).coerceAtLeast(0)
            // A timeout, cancellation or failure while waiting also counts as hearing nothing.
            val one = runCatching { future.get(left, TimeUnit.NANOSECONDS) }.getOrDefault(Heard.Nothing)
            if (one == Heard.Usual) {
                asked.forEach { it.cancel(true) } // the verdict is in; the rest arrives unwatched
                // skew stays null when no usual answer carried a readable Date header.
                return ReachCheck(Reach.Open).also { it.skew = clock.get() }
            }
            heard += one
        }
        return verdict(heard)
    }

    private fun answer(
        target: Target,
        clock: AtomicReference<Long?>,
        response: HttpResponse<InputStream>,
    ): Heard {
        // At most 16 KiB of the body is kept, which bounds how much of a large page is held for
        // the checks.
        val body = response.body().use { String(it.readNBytes(16 * 1024)) }
        val location = response.headers().firstValue("Location").orElse(null)
        if (!target.usual(response.statusCode(), body, location)) return Heard.Other(location)
        // The first usual answer's Date header gives the clock skew.
        response.headers().firstValue("Date").orElse(null)?.let { skew(it)?.let { skew -> clock.compareAndSet(null, skew) } }
        return Heard.Usual
    }

    fun skew(date: String, now: Long = System.currentTimeMillis()): Long? = Checks.skew(date, now)

    sealed interface Heard {
        data object Nothing : Heard

        data object Usual : Heard

        data class Other(val location: String?) : Heard
    }

    // A redirect from the plain URL to the same address over https also counts as usual.
    class Target(val url: String, val answers: (Int, String) -> Boolean) {
        fun usual(status: Int, body: String, location: String?): Boolean {
            return answers(status, body) ||
                status in 300..399 && location == "https://${url.removePrefix("http://")}"
        }
    }

    /**
     * Any usual answer means open; no answer at all means offline; otherwise a sign-in is needed,
     * with the first http(s) location heard as the page to open.
     */
    fun verdict(heard: List<Heard>): ReachCheck {
        if (heard.any { it == Heard.Usual }) return ReachCheck(Reach.Open)
        val other = heard.filterIsInstance<Heard.Other>()
        if (other.isEmpty()) return ReachCheck(Reach.Offline)
        val portal =
            other
                .mapNotNull { it.location }
                .firstOrNull { location ->
                    // Only something that loads a web page gets a button aimed at it.
                    runCatching { URI(location) }
                        .getOrNull()
                        ?.let { (it.scheme == "http" || it.scheme == "https") && !it.host.isNullOrEmpty() } == true
                }
        // portal is null when no location parses as an http(s) URI with a host.
        return ReachCheck(Reach.SignIn, portal)
    }
}
