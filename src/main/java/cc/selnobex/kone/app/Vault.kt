/*
 * Turns secret bytes into an opaque sealed form and back. It uses Windows DPAPI when os.name
 * starts with Windows and an in-process map otherwise. open returns null when the bytes cannot be
 * unsealed.
 */
package cc.selnobex.kone.app

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt
import java.util.HashMap
import java.util.UUID

///
/// Sealing a secret against the account running us.
///
interface Vault {
    fun seal(plain: ByteArray): ByteArray
    fun open(sealed: ByteArray): ByteArray?

    companion object {
        fun forThisComputer(): Vault = when {
            System.getProperty("os.name").startsWith("Windows") -> Dpapi
            else -> Memory()
        }
    }

    object Dpapi : Vault {
        private val entropy = "KOne device credential".toByteArray()
        /**
         * open must pass the same entropy, and a null result from DPAPI makes seal throw.
         */
        override fun seal(plain: ByteArray) = Crypt32Util.cryptProtectData(plain, entropy, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, "KOne", null)!!
        override fun open(sealed: ByteArray) = runCatching { Crypt32Util.cryptUnprotectData(sealed, entropy, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null) }.getOrNull()
    }

    ///
    /// Keeps nothing across restarts. Used off Windows.
    ///
    class Memory : Vault {
        private val kept = HashMap<String, ByteArray>()
        /**
         * The sealed value is a random UUID's text, used as the map key; copying in and out keeps
         * later changes by the caller out of the map.
         */
        override fun seal(plain: ByteArray) = UUID.randomUUID().toString().also { synchronized(kept) { kept[it] = plain.copyOf() } }.toByteArray()
        override fun open(sealed: ByteArray) = synchronized(kept) { kept[sealed.decodeToString()]?.copyOf() }
    }
}
