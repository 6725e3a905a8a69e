/*
 * Checks DnsWire's encoding of queries and decoding of replies in the DNS wire format on
 * hand-built bytes. The reply test starts from an encoded query and appends answer records whose
 * names point back to the question by compression pointer. It then patches the header flags and
 * answer count so read sees a response.
 */
package cc.selnobex.kone.core

import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DnsWireTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    /**
     * Each label is written as a length byte followed by its characters, and the name ends with a
     * zero byte.
     */
    private fun name(vararg labels: String) =
        labels.fold(ByteArray(0)) { out, label -> out + bytes(label.length) + label.toByteArray() } + bytes(0)

    @Test
    fun `a query asks one question with recursion desired`() {
        // The expected header is id 0x1234, flags 0x0100 (recursion desired only), one question
        // and no other records. It is followed by type 28 (AAAA) and class 1 (IN); the trailing
        // dot of the name is dropped.
        assertContentEquals(
            bytes(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0) + name("www", "example", "com") + bytes(0, 28, 0, 1),
            DnsWire.query("www.example.com.", DnsWire.AAAA, id = 0x1234),
        )
        // Refused names: an empty label, an empty name, and a 64-character label, which is over
        // the 63-byte label limit.
        for (bad in listOf("a..b", "", "x".repeat(64) + ".com")) {
            assertFailsWith<IllegalArgumentException>(bad) { DnsWire.query(bad, DnsWire.A) }
        }
    }

    @Test
    fun `a reply gives its code and answers`() {
        val reply = ByteArrayOutputStream()
        reply.write(DnsWire.query("example.com", DnsWire.A, id = 7))
        val at = bytes(0xC0, 12) // the question's name
        fun record(type: Int, data: ByteArray) =
            reply.write(at + bytes(0, type, 0, 1, 0, 0, 0x0E, 0x10, 0, data.size) + data)
        record(DnsWire.CNAME, bytes(3) + "www".toByteArray() + at)
        record(DnsWire.A, bytes(192, 0, 2, 1))
        record(16, bytes(2) + "hi".toByteArray()) // TXT: stepped over
        record(DnsWire.AAAA, bytes(0x20, 0x01, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1))
        val message = reply.toByteArray()
        // Flags 0x8180 mark a response with recursion desired and available and return code 0.
        // Byte 7, the low byte of the answer count, is set to 4.
        message[2] = 0x81.toByte(); message[3] = 0x80.toByte(); message[7] = 4
        // The TXT record is skipped, the CNAME target is expanded through the pointer, and the
        // AAAA address is written in its short form.
        assertEquals(
            DnsReply(0, listOf("CNAME www.example.com", "A 192.0.2.1", "AAAA 2001:db8::1")),
            DnsWire.read(message),
        )
        // NXDOMAIN: the low four bits of the flags, no answers.
        val missing = DnsWire.query("nope.example", DnsWire.A).also { it[2] = 0x81.toByte(); it[3] = 0x83.toByte() }
        // Flags 0x8183 carry return code 3, with no answer records.
        assertEquals(DnsReply(3, emptyList()), DnsWire.read(missing))
    }
}
