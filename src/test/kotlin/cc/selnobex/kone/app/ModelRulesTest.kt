/*
 * Pins down the pure decisions that the model's background jobs rest on: reconnect backoff, node
 * steering by measured health, keeping a node selection across a refreshed listing, when a
 * subscription is due, and when an expiry date gets a hint. Each case feeds fixed inputs and
 * checks the branch taken, so nothing here runs a core, the network or a window. Only
 * NodeContinuity needs a Host, and the test's host writes back into local variables that the
 * assertions then read.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.SourceNode
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The branches the model's jobs rest on. */
class ModelRulesTest {
    @Test
    fun `the retry ladder climbs, then stops, and a stop or an unheld session never retries`() {
        // Attempts 0 to 4 wait 1, 3, 10, 30 and 60 seconds. Attempt 5 gives null, which ends the
        // ladder.
        assertEquals(listOf(1_000L, 3_000L, 10_000L, 30_000L, 60_000L, null), (0..5).map { Reconnection.after("exited 1", true, it) })
        // A "stopped" end never retries, even at attempt 0.
        assertNull(Reconnection.after("stopped", true, 0))
        // The second argument false, a session that is not held, also never retries.
        assertNull(Reconnection.after("exited 1", false, 0))
    }

    @Test
    fun `steering moves to a clearly better node only after two rounds, and at once off a failing one`() {
        val health = Health()
        val steer = Steer(health)
        // Three samples each: "slow" at 300 ms and "fast" at 80 ms.
        repeat(3) { health.record("slow", 300); health.record("fast", 80) }
        // The first round that sees a clearly better node only counts it and returns null.
        assertNull(steer.next("slow", listOf("slow", "fast")))
        // The second consecutive round makes the move.
        assertEquals("fast", steer.next("slow", listOf("slow", "fast")))
        // Three failed samples, with null delay, mark "fast" as failing.
        repeat(3) { health.record("fast", null) }
        // Off a failing node, the move back to "slow" comes in a single call, without waiting for
        // a second round.
        assertEquals("slow", steer.next("fast", listOf("slow", "fast")))
    }

    @Test
    fun `a renamed node keeps its selection and delays, and a vanished one falls back to automatic`() {
        // The host reads and writes these locals, so the assertions see what NodeContinuity did
        // through it.
        var selected: String? = "Tokyo"
        val told = mutableListOf<String>()
        val delays = hashMapOf<String, Int?>("Tokyo" to 90)
        val continuity = NodeContinuity(object : NodeContinuity.Host {
            override val selected get() = selected
            override val through = emptySet<String>()
            override fun keep(tag: String) { selected = tag }
            // Hands the old-to-new tag map to the two-argument carry along with this test's delay
            // map, so delays that were moved show up in delays.
            override fun carry(carry: Map<String, String>) = carry(delays, carry)
            override fun reload() {}
            override fun tell(message: String) { told += message }
        })
        fun node(tag: String, server: String) =
            JsonObject(mapOf("type" to JsonPrimitive("trojan"), "tag" to JsonPrimitive(tag), "server" to JsonPrimitive(server),
                "server_port" to JsonPrimitive(443), "password" to JsonPrimitive("p")))
        fun listing(vararg nodes: JsonObject) = NodeContinuity.Listing(nodes.toList(),
            nodes.map { SourceNode(it["tag"].toString().trim('"'), it["tag"].toString().trim('"'), null, "trojan") })
        // The first listing sets the baseline that later listings are matched against.
        continuity.listed(listing(node("Tokyo", "a.example.com"), node("Osaka", "b.example.com")))
        // "Tokyo" is gone, but "Tokyo 1" has the same server, a.example.com, so the test expects
        // it to be taken as the renamed node.
        continuity.listed(listing(node("Tokyo 1", "a.example.com"), node("Osaka", "b.example.com")))
        assertEquals("Tokyo 1", selected)
        assertEquals(90, delays["Tokyo 1"])
        // "Nagoya" has a server no earlier node used, so it does not match "Tokyo 1". The
        // selection falls back to "auto", and only this vanish tells the host anything; the
        // earlier rename told nothing.
        continuity.listed(listing(node("Nagoya", "c.example.com"), node("Osaka", "b.example.com")))
        assertEquals("auto", selected)
        assertEquals(1, told.size)
    }

    @Test
    fun `a subscription is due after its hours, retried within the hour after a failure, never at zero hours`() {
        val hour = Subscription.HOUR
        val kept = Subscription("1", "s", "https://s.example.com", hours = 12, updated = 0, tried = 0)
        // Updated at 0 and checked at one hour, it is already due, even though its 12 hours have
        // not passed.
        assertEquals(true, kept.due(hour))
        val fresh = kept.copy(updated = hour, tried = hour)
        // Updated at hour 1: at hour 12 only 11 hours have passed, so it is not due; at hour 13,
        // 12 hours have passed, so it is due.
        assertEquals(false, fresh.due(12 * hour))
        assertEquals(true, fresh.due(13 * hour))
        // A failed try at hour 12, one hour before the check at hour 13, lets it retry.
        assertEquals(true, fresh.copy(tried = 12 * hour).due(13 * hour))
        // A try at hour 13 blocks a retry just after it.
        assertEquals(false, fresh.copy(tried = 13 * hour).due(13 * hour + 1))
        // Zero hours means it never becomes due, however much time passes.
        assertEquals(false, kept.copy(hours = 0).due(100 * hour))
    }

    @Test
    fun `expiry is hinted only within a week`() {
        // "now" is 10:00 UTC on March 1.
        val now = Instant.parse("2026-03-01T10:00:00Z")
        // March 20 is 19 days away, beyond a week, so there is no hint.
        assertNull(Expiry.hint("2026-03-20T00:00:00Z", now, ZoneOffset.UTC))
        assertNotNull(Expiry.hint("2026-03-02T00:00:00Z", now, ZoneOffset.UTC))
        // A date already past and one equal to now give the same hint.
        assertEquals(Expiry.hint("2026-02-01T00:00:00Z", now, ZoneOffset.UTC), Expiry.hint("2026-03-01T10:00:00Z", now, ZoneOffset.UTC))
        // An unparseable date gives no hint rather than failing.
        assertNull(Expiry.hint("not a date", now, ZoneOffset.UTC))
    }
}
