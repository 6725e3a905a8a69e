package cc.selnobex.kone.app

import cc.selnobex.kone.release
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.PrivateKey
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The update check against the file server stand-in, with manifests made by ReleaseTool into a folder it serves. */
class UpdaterTest {
    private val served = Files.createTempDirectory("served").toFile()
    private val files = StandIns.start("files.py", served.path, "stubs/files")
    private val msi = File("stubs/files/updates/KOne-1.0.1.msi")

    @AfterTest
    fun stop() = files.second.destroy()

    /** A key pair made with ReleaseTool's `keys`: the public key as KOne trusts it, the private one as `manifest` reads it. */
    private fun keys(name: String) = File(served, name).let { folder ->
        // ReleaseTool's own main: other programs of the package have a main too.
        Class.forName("cc.selnobex.kone.ReleaseToolKt").getMethod("main", Array<String>::class.java)
            .invoke(null, arrayOf("keys", folder.path))
        Manifest.publicKey(File(folder, "update-key.public").readText()) to
            Manifest.privateKey(File(folder, "update-key.private").readText())
    }

    private val right = keys("right")

    /** Signs [file] as the release of the served MSI into served/[name], and gives the updater that reads it. */
    private fun updater(name: String, file: File = msi, signer: PrivateKey = right.second): Updater {
        release(file, "https://127.0.0.1:${files.first}/updates/${msi.name}", "1.0.1", File(served, name), signer)
        return Updater(URI("https://127.0.0.1:${files.first}/$name/latest.json"), right.first, "1.0.0",
            Files.createTempDirectory("updates").toFile())
    }

    @Test
    fun `a manifest signed with the update key is found newer and its file downloads verified`() {
        val updater = updater("good")
        val found = updater.check()!!
        assertEquals("1.0.1", found.version)
        assertContentEquals(msi.readBytes(), updater.download(found).readBytes())
    }

    @Test
    fun `a manifest signed with another key, or naming another size or digest, is refused`() {
        assertFailsWith<UpdateException> { updater("other", signer = keys("other").second).check() }
        val bytes = msi.readBytes()
        val longer = File(served, "longer.msi").apply { writeBytes(bytes + 0) }
        val changed = File(served, "changed.msi").apply { writeBytes(bytes.copyOf().also { it[0] = (it[0] + 1).toByte() }) }
        for ((name, file) in listOf("size" to longer, "digest" to changed)) {
            val updater = updater(name, file)
            assertFailsWith<UpdateException> { updater.download(updater.check()!!) }
        }
    }
}
