package cc.selnobex.kone.console

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ClaimLinkTest {
    private val builtIn = ConsoleEndpoint.parse("console.example.org")!!

    @Test
    fun `a claim link names its server and code`() {
        val claim = assertNotNull(ClaimLink.read(
            "Your invite:\n  KONE://claim?server=console.example.com%2Fteam%2F&code=Ab12-cd_34  \n", builtIn,
        ))
        assertEquals("https://console.example.com/team", claim.endpoint.toString())
        assertEquals("Ab12-cd_34", claim.code)
    }

    @Test
    fun `a bare invite key goes to the built-in console`() {
        val claim = assertNotNull(ClaimLink.read("  Ab12cd34ef \n", builtIn))
        assertEquals(builtIn, claim.endpoint)
        assertEquals("Ab12cd34ef", claim.code)
        // With no built-in console, a bare key gives null.
        assertNull(ClaimLink.read("Ab12cd34ef", null))
    }

    @Test
    fun `bad links and keys are refused`() {
        // An explicit http server is refused, as are the short code "abc" and a link with no
        // server.
        assertNull(ClaimLink.parse("kone://claim?server=http://console.example.com&code=Ab12cd34"))
        assertNull(ClaimLink.parse("kone://claim?server=console.example.com&code=abc"))
        assertNull(ClaimLink.parse("kone://claim?code=Ab12cd34ef"))
        // A link line decides alone: a broken one is not read as a key.
        assertNull(ClaimLink.read("kone://claim?server=console.example.com\nAb12cd34ef", builtIn))
        // A key with a space, or one of 129 characters, is not an invite code.
        assertFalse(ClaimLink.isInviteCode("Ab12 cd34ef"))
        assertFalse(ClaimLink.isInviteCode("x".repeat(129)))
    }
}
