package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.SubscriptionContent
import cc.selnobex.kone.shared.UserInfo
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException

object SubscriptionFetch {
    // Largest subscription body accepted, in bytes.
    private const val LIMIT = 8L * 1024 * 1024
    private val agent = "KOne/${Places.version} clash.meta mihomo"

    // When the direct download fails and viaPort is given, the download is
    // retried once through the local proxy on that port.
    fun fetch(url: String, viaPort: Int? = null, tls: SSLContext? = null): Fetched {
        if (!SubscriptionContent.acceptable(url)) throw FetchException("Use an https:// subscription link")
        return try {
            fetch(url, fetchClient(tls))
        } catch (direct: IOException) {
            // A FetchException means the provider answered but the answer was refused, or the call
            // was interrupted, so going through the proxy would not help and the error is
            // rethrown.
            if (viaPort == null || direct is FetchException) throw direct
            val tunneled = fetchClient(tls)
                .proxy(ProxySelector.of(InetSocketAddress("127.0.0.1", viaPort)))
            fetch(url, tunneled)
        }
    }

    /**
     * A FetchException shows its own message. Other failures are matched by type to a generic
     * sentence.
     */
    fun reason(failure: Throwable): String = when (failure) {
        is FetchException -> failure.message ?: tr("The subscription could not be fetched")
        is HttpTimeoutException -> tr("The provider did not answer in time")
        is SSLException -> tr("The provider's certificate is not trusted")
        is ConnectException, is UnknownHostException,
        is UnresolvedAddressException -> tr("The provider cannot be reached")
        else -> tr("The subscription could not be fetched")
    }

    private fun fetch(url: String, builder: HttpClient.Builder): Fetched {
        val client = builder
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build()
        val request = HttpRequest.newBuilder(URI(url.trim()))
            .timeout(Duration.ofSeconds(30))
            .header("User-Agent", agent)
            .GET()
            .build()
        val response = try {
            // The body is read as a stream so the size cap can stop the download partway instead
            // of buffering it whole.
            client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        } catch (interrupted: InterruptedException) {
            // The interrupt flag is restored so code up the stack still sees it. The failure is
            // then reported as a FetchException, so no proxy retry follows.
            Thread.currentThread().interrupt()
            throw FetchException("Interrupted")
        }
        // use closes the stream on every exit, including each throw below.
        return response.body().use { stream ->
            if (response.statusCode() !in 200..299) {
                throw FetchException(tr("The provider answered {0}", response.statusCode()))
            }
            // Refuse a redirect that left https.
            if (response.uri().scheme != "https") {
                throw FetchException(tr("The subscription moved off https"))
            }
            val body = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                body.write(buffer, 0, read)
                // The check runs after every chunk. A body of exactly 8,388,608 bytes passes, and
                // one more byte aborts the read.
                if (body.size() > LIMIT) throw FetchException(tr("The subscription is too large"))
            }
            Fetched(
                body = body.toByteArray().decodeToString(),
                info = UserInfo.parse(response.headers().firstValue("subscription-userinfo").orElse(null)),
                name = SubscriptionContent.name(
                    url,
                    response.headers().firstValue("content-disposition").orElse(null),
                ),
                // The provider's interval hint, kept only between 1 and 720 hours.
                hours = response.headers()
                    .firstValue("profile-update-interval").orElse(null)
                    ?.trim()?.toIntOrNull()?.takeIf { it in 1..720 },
            )
        }
    }

    // Uses the given TLS context when one is supplied; otherwise the default trust stands.
    private fun fetchClient(tls: SSLContext?): HttpClient.Builder {
        val builder = HttpClient.newBuilder()
        tls?.let { builder.sslContext(it) }
        return builder
    }
}
