/*
 * Tests DNS look-ups against a small answerer built into the test, which answers over UDP at a
 * fixed loopback address and over DoH through an HTTPS server on a free port. The first test
 * drives the whole look-up through the model for four names in turn, checking each way's detail
 * and the verdict. The second calls DnsLookup's functions directly and hands verdict chosen mixes
 * of checks. One reply function serves both transports, which differ only in the address they
 * answer with.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.DnsReply
import cc.selnobex.kone.shared.Check
import cc.selnobex.kone.shared.Outcome
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Tools page's DNS look-up: each way's answer and the verdict drawn from them. */
class DnsLookupTest {
    /**
     * A tiny DNS answerer over UDP on [udp]:53 and over DoH at [url]. "localhost" is 127.0.0.1; names
     * starting "gone" do not exist, "shut" are refused, "mute" get no answer; any other name is
     * 127.0.0.9 over UDP and 127.0.0.10 over DoH.
     */
    private class Answerer : AutoCloseable {
        val udp = "127.0.53.9"
        private val socket = DatagramSocket(InetSocketAddress(udp, 53))
        /**
         * Port 0 picks a free port, which url reads back; a backlog of 0 leaves the system
         * default.
         */
        private val doh = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val url get() = "https://127.0.0.1:${doh.address.port}/dns-query"

        init {
            // The loop runs on a daemon thread until close shuts the socket. receive then throws,
            // runCatching swallows it, and the loop condition sees the closed socket.
            thread(isDaemon = true) {
                // One buffer is reused, and only the first packet.length bytes are copied out for
                // each query.
                val buffer = ByteArray(512)
                while (!socket.isClosed) runCatching {
                    val packet = DatagramPacket(buffer, buffer.size).also(socket::receive)
                    // A null reply sends nothing, so the asker hears no answer.
                    reply(buffer.copyOf(packet.length), "127.0.0.9")?.let { socket.send(DatagramPacket(it, it.size, packet.socketAddress)) }
                }
            }
            doh.httpsConfigurator = HttpsConfigurator(tls())
            doh.createContext("/dns-query") { exchange ->
                val answer = reply(exchange.requestBody.readBytes(), "127.0.0.10")
                // No reply becomes 503 with no body (length -1); otherwise the status is 200 with
                // the exact length.
                exchange.sendResponseHeaders(if (answer == null) 503 else 200, answer?.size?.toLong() ?: -1)
                answer?.let(exchange.responseBody::write)
                exchange.close()
            }
            doh.start()
        }

        /**
         * Answers by copying the query and editing it, so the id and the question come back
         * unchanged.
         */
        private fun reply(query: ByteArray, address: String): ByteArray? {
            val labels = ArrayList<String>()
            // The question starts after the 12-byte header. Each label is a length byte followed
            // by that many bytes, and the name ends at a zero byte.
            var at = 12
            while (query[at].toInt() != 0) labels += String(query, at + 1, query[at].toInt()).also { at += it.length + 1 }
            // Only the first label decides: "gone.kone.test" gives 3, "shut.kone.test" gives 5,
            // and "here.kone.test" gives 0.
            val code = when (labels.first()) { "mute" -> return null; "gone" -> 3; "shut" -> 5; else -> 0 }
            // at sits on the name's closing zero byte, so at + 5 keeps that byte plus the four
            // bytes of type and class and drops whatever follows the question.
            val out = query.copyOf(at + 5)
            // Byte 3 carries code in its low bits.
            out[2] = 0x81.toByte(); out[3] = (0x80 or code).toByte()
            // Error replies go back with no answer record.
            if (code != 0) return out
            // Byte 7 becomes 1 to announce one answer.
            out[7] = 1
            val data = InetAddress.getByName(if (labels == listOf("localhost")) "127.0.0.1" else address).address
            // Appends one answer record that points back at the name, followed by the four address
            // bytes.
            return out + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + data
        }

        /** TLS with the stand-ins' certificate, which the tests trust. */
        private fun tls(): SSLContext {
            // Drops the PEM header and footer lines and decodes the rest as an unencrypted PKCS#8
            // RSA key.
            val pem = File(StandIns.certs, "key.pem").readLines().filterNot { it.startsWith("-----") }.joinToString("")
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
            val cert = File(StandIns.certs, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            val pass = "kone".toCharArray()
            // An in-memory PKCS12 store holds the key and certificate under one alias, locked with
            // the same password the key manager then uses.
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("kone", key, pass, arrayOf(cert)) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
            // No trust managers are given; the server only presents its own certificate.
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        /**
         * Closing the socket ends the UDP loop; stop(0) closes the HTTPS server without waiting
         * for open exchanges.
         */
        override fun close() {
            socket.close()
            doh.stop(0)
        }
    }

    @Test
    fun `a look-up asks the system, the core, direct DNS and DoH, and judges an answer, a refusal and silence`() =
        withFreshModel {
            // use closes the answerer, and with it both ports, even when an assertion fails.
            Answerer().use { dns ->
                ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { node ->
                    // Own nodes in use start the probe core, which the look-up asks while offline.
                    importText("trojan://pw@127.0.0.1:${node.localPort}#Here")
                    useOwnNodes()
                    waitFor { dashboard.nodes.any { it.name == "Here" && it.delay != null } }
                    // Points the model's direct DNS at the UDP address and its remote DNS at the
                    // DoH URL, so the Direct and Remote checks reach the answerer.
                    assertTrue(setDirectDns(dns.udp) && setRemoteDns(dns.url))
                    val none = DnsLookup.NO_NAME
                    // For each name this gives the expected leading detail of each check, in the
                    // order Apps, KOne, Direct, Remote, and then the verdict.
                    for ((name, details, verdict) in listOf(
                        // Only the answerer knows these names; the system resolver and the core do not.
                        Triple("here.kone.test", listOf(none, none, "127.0.0.9", "127.0.0.10"),
                            "Some servers say the name does not exist: one of them may be filtered"),
                        Triple("shut.kone.test", listOf(none, none, DnsLookup.REFUSED, DnsLookup.REFUSED),
                            "A rule in KOne refuses this name"),
                        Triple("gone.kone.test", listOf(none, none, none, none), "No such name: check the spelling"),
                        Triple("mute.kone.test", listOf(none, none, "No answer", "No answer"),
                            "Nothing answers: check the connection and the DNS servers in Settings"),
                    )) {
                        // lookUp takes a full URL; waitFor matches on the name, so an earlier
                        // result cannot satisfy it.
                        assertTrue(lookUp("https://$name/page"))
                        waitFor { tools.lookup?.run { this.name == name && !running } == true }
                        val shown = tools.lookup!!
                        assertEquals(listOf("Apps", "KOne", "Direct", "Remote"), shown.checks.map { it.title })
                        // Each detail is cut at the first " · ", so only its leading part is
                        // compared.
                        assertEquals(details, shown.checks.map { it.detail.substringBefore(" · ") }, name)
                        assertEquals(verdict, shown.verdict, name)
                    }
                    clearLookup()
                    assertNull(tools.lookup)
                    // Text that holds no host name is refused with false.
                    assertFalse(lookUp("not a name"))
                }
            }
        }

    @Test
    fun `answers that all come back are judged by their addresses`() = Answerer().use { dns ->
        fun direct(name: String) = DnsLookup.direct(dns.udp, name)
        fun remote(name: String) = DnsLookup.remote(dns.url, name, null)
        fun verdict(vararg checks: Check, ipv6: Boolean = false) = DnsLookup.verdict(checks.toList(), refused = false, ipv6 = ipv6)
        assertEquals("The name resolves normally", verdict(DnsLookup.system("localhost"), direct("localhost"), remote("localhost")))
        assertEquals(
            "Servers give different addresses; sites often answer by region, and KOne uses its own answer",
            verdict(direct("here.kone.test"), remote("here.kone.test")),
        )
        // mute.kone.test gets a 503 over DoH, so one check fails while the other answers.
        assertEquals("Some servers do not answer: the others are enough while they work", verdict(direct("here.kone.test"), remote("mute.kone.test")))
        // The core that does not answer at all.
        val gone = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        // With nothing listening on the port, the core check comes back as Fail with the detail No
        // answer.
        assertEquals(Check("KOne", Outcome.Fail, "No answer"), DnsLookup.core(ClashApi(CoreApi(gone, "t")), "localhost", ipv6 = false))
        // Addresses that only the system resolver or the core give.
        val apps = DnsLookup.describe("Apps", DnsReply(0, listOf("A 127.0.0.1", "AAAA ::1")), 1)
        // With ipv6 off, an AAAA address that only Apps gives leads to the IPv6 verdict; with ipv6
        // on, the same pair reads as normal.
        assertEquals("IPv6 is off in KOne, so only IPv4 addresses are used", verdict(apps, direct("localhost")))
        assertEquals("The name resolves normally", verdict(apps, direct("localhost"), ipv6 = true))
        val fake = DnsLookup.describe("KOne", DnsReply(0, listOf("A 198.18.0.3")), 1)
        assertEquals(
            "KOne answers with a stand-in address (Fake IP is on); the node looks up the real one",
            verdict(fake, direct("localhost"), ipv6 = true),
        )
    }
}
