/*
 * Checks how Account turns each console answer into a Sync result or a failure, and whether its
 * binding is kept. It runs against a console process from StandIns with its own state file. The
 * revocation case edits that state file directly before syncing, so the console's next answer
 * reflects the edit.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.console.ClaimLink
import cc.selnobex.kone.console.ConsoleException
import cc.selnobex.kone.console.ConsoleFailure
import cc.selnobex.kone.console.string
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Account against the console stand-in (stubs/console.py with its sample invites), with its own console state. */
class AccountTest {
    private val state = File(Files.createTempDirectory("console").toFile(), "state.json")
    /**
     * start gives the port, which goes into claim links, and the process, which is destroyed after
     * each test.
     */
    private val console = StandIns.start("console.py", "--state", state.path)
    private val port = console.first

    @AfterTest
    fun stop() = console.second.destroy()

    /**
     * Each call gets a new binding folder, so two accounts share only the console.
     */
    private fun account() =
        Account(BindingStore(Files.createTempDirectory("binding").toFile(), Vault.forThisComputer()), "Test device")

    private fun link(code: String) = ClaimLink.parse("kone://claim?server=127.0.0.1:$port&code=$code")!!

    @Test
    fun `a claim the console refuses leaves no binding`() {
        val account = account()
        // Each code must throw ConsoleException with the listed failure and leave no binding.
        for ((code, failure) in listOf(
            "KONE-NOPE-0001" to ConsoleFailure.InviteInvalid,
            "KONE-FULL-0001" to ConsoleFailure.DeviceLimit,
        )) {
            assertEquals(failure, assertFailsWith<ConsoleException> { account.claim(link(code)) }.failure)
            assertNull(account.binding)
        }
    }

    @Test
    fun `a sync maps each refusal of the console, and only a revoked device loses its binding`() {
        val account = account()
        // WAIT and STOP answer with a Sync rather than an exception, and a binding exists
        // afterwards.
        assertEquals(Sync.Waiting, account.claim(link("KONE-WAIT-0001")))
        assertEquals(Sync.Refused, account.claim(link("KONE-STOP-0001")))
        assertNotNull(account.binding)
        assertEquals(Sync.Updated, account.claim(link("KONE-TEST-0001")))
        // A sync right after an updating claim finds nothing new.
        assertEquals(Sync.Unchanged, account.sync())

        // The console revokes this device.
        val device = account.binding!!.deviceId
        // Marks only this device as revoked, leaving every other device and every other key of the
        // state as it was.
        val kept = Json.parseToJsonElement(state.readText()).jsonObject
        val devices = kept.getValue("devices").jsonArray.map {
            if (it.jsonObject.string("deviceId") != device) it
            else JsonObject(it.jsonObject + ("state" to JsonPrimitive("revoked")))
        }
        state.writeText(JsonObject(kept + ("devices" to JsonArray(devices))).toString())
        // The only case here where a sync drops the binding.
        assertEquals(Sync.Revoked, account.sync())
        assertNull(account.binding)

        val other = account()
        assertEquals(Sync.Updated, other.claim(link("KONE-TEST-0001")))
        // Waiting for the process to end makes sure nothing answers on the port, so the sync
        // reports Offline yet keeps the binding.
        console.second.destroy()
        console.second.waitFor()
        assertEquals(Sync.Offline, other.sync())
        assertNotNull(other.binding)
    }
}
