/*
 * Encodes a single DNS question and decodes the header, questions and answer records of a reply
 * into a DnsReply. query writes the 12-byte header and the question, and read walks a reply from
 * byte 12, skipping each question and then reading each answer's type and data length. udp and
 * https both build a query, send it, and pass the reply bytes to read: udp matches replies by a
 * random id, while https sends id 0. name and skipName handle compressed names, and u8 and u16
 * read unsigned big-endian values.
 */
package cc.selnobex.kone.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.random.Random

/**
 * The DNS message format needed to ask questions and read answers — the
 * question section and the answer records, nothing more.
 *
 * Queries are built with the recursion-desired bit set.
 */
object DnsWire {

    const val A = 1
    const val CNAME = 5
    const val AAAA = 28

    /** One question, as a message ready to send. */
    fun query(name: String, type: Int, id: Int = Random.nextInt(0, 0x10000)): ByteArray {
        val out = ByteArrayOutputStream()
        out.writeShort(id)
        out.writeShort(0x0100) // flags: recursion desired
        // The header counts, in order: one question, then zero answer, authority and additional
        // records.
        out.writeShort(1)
        out.writeShort(0); out.writeShort(0); out.writeShort(0)
        // A trailing dot is dropped first, so "a.b." and "a.b" encode alike; an empty label such
        // as the one in "a..b" fails the check below.
        for (label in name.trimEnd('.').split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            // Each label is prefixed by one length byte, and 1..63 keeps that byte's top two bits
            // clear.
            require(bytes.size in 1..63) { "Not a domain name" }
            out.write(bytes.size)
            out.write(bytes)
        }
        // The zero-length root label ends the name.
        out.write(0)
        out.writeShort(type)
        out.writeShort(1) // class: IN
        return out.toByteArray()
    }

    /** The response code and the values of the A, AAAA and CNAME answers. */
    fun read(message: ByteArray): DnsReply {
        val flags = u16(message, 2)
        var pos = 12
        // Each question is a name followed by a 2-byte type and a 2-byte class, hence the +4.
        repeat(u16(message, 4)) { pos = skipName(message, pos) + 4 }

        val answers = ArrayList<String>()
        // Only the answer section is read; authority and additional records are never reached.
        repeat(u16(message, 6)) {
            pos = skipName(message, pos)
            val type = u16(message, pos)
            // After the name come type (2 bytes), class (2) and TTL (4), so the data length sits
            // at offset 8 and the data at 10.
            val length = u16(message, pos + 8)
            val data = pos + 10
            when (type) {
                A -> if (length == 4) {
                    answers += "A " + message.copyOfRange(data, data + 4)
                        .joinToString(".") { (it.toInt() and 0xFF).toString() }
                }
                AAAA -> if (length == 16) {
                    answers += "AAAA " + UserRules.compressed(message.copyOfRange(data, data + 16))
                }
                // CNAME data is a name that may point elsewhere in the message, so it is decoded
                // with name rather than sliced.
                CNAME -> answers += "CNAME " + name(message, data)
            }
            // Advancing by the declared length also steps over records of other types.
            pos = data + length
        }
        // Only the low four bits of the flags become the code; for example, flags 0x8183 give code
        // 3.
        return DnsReply(flags and 0xF, answers)
    }

    /** A UDP exchange. Throws on timeout; replies with another id are skipped. */
    fun udp(server: String, name: String, type: Int, timeoutMillis: Int = 3000, port: Int = 53): DnsReply {
        val id = Random.nextInt(0, 0x10000)
        val question = query(name, type, id)
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMillis
            socket.send(
                DatagramPacket(
                    question, question.size,
                    InetSocketAddress(InetAddress.getByName(server), port),
                ),
            )
            val buffer = ByteArray(4096)
            var response: ByteArray
            do {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                response = buffer.copyOf(packet.length)
            } while (response.size < 12 || u16(response, 0) != id)
            return read(response)
        }
    }

    /** A DoH POST. */
    fun https(
        client: HttpClient,
        url: String,
        name: String,
        type: Int,
        timeoutMillis: Long = 5000,
    ): DnsReply {
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofMillis(timeoutMillis))
            .header("Content-Type", "application/dns-message")
            .header("Accept", "application/dns-message")
            .POST(HttpRequest.BodyPublishers.ofByteArray(query(name, type, id = 0)))
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
        if (response.statusCode() != 200) throw IOException("The server answered ${response.statusCode()}")
        return read(response.body())
    }

    /** A name read out of a message, following compression pointers. */
    private fun name(message: ByteArray, start: Int): String {
        val parts = ArrayList<String>()
        var pos = start
        var jumps = 0
        while (true) {
            val length = u8(message, pos)
            when {
                length == 0 -> return parts.joinToString(".")
                // The top two bits mark a pointer, whose 14-bit offset comes from the low six bits
                // and the next byte; for example, C0 0C jumps to offset 12.
                length and 0xC0 == 0xC0 -> {
                    jumps++
                    require(jumps <= 10) { "Malformed name" }
                    pos = ((length and 0x3F) shl 8) or u8(message, pos + 1)
                }
                else -> {
                    parts += String(message, pos + 1, length, Charsets.US_ASCII)
                    pos += 1 + length
                }
            }
        }
    }

    /** Where a name ends, without reading it. */
    private fun skipName(message: ByteArray, start: Int): Int {
        var pos = start
        while (true) {
            val length = u8(message, pos)
            when {
                length == 0 -> return pos + 1
                // A pointer takes two bytes and always ends the name.
                length and 0xC0 == 0xC0 -> return pos + 2
                else -> pos += 1 + length
            }
        }
    }

    private fun u8(message: ByteArray, at: Int): Int = message[at].toInt() and 0xFF

    private fun u16(message: ByteArray, at: Int): Int = (u8(message, at) shl 8) or u8(message, at + 1)

    private fun ByteArrayOutputStream.writeShort(value: Int) {
        write((value ushr 8) and 0xFF)
        write(value and 0xFF)
    }
}
