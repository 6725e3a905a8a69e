/*
 * Runs two image generators by reflection, each writing into its own new temporary folder, and
 * checks the pixel size of every image they leave there.
 */
package cc.selnobex.kone

import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals

class ArtTest {
    /**
     * Calls the named class's static main through reflection with the folder path as its only
     * argument; a missing class or method throws and fails the test.
     */
    private fun run(tool: String, out: File) {
        Class.forName("cc.selnobex.kone.$tool").getMethod("main", Array<String>::class.java)
            .invoke(null, arrayOf(out.path))
    }

    private fun size(file: File) = ImageIO.read(file).let { it.width to it.height }

    @Test
    fun `InstallerArt writes its dialog and banner`() {
        val out = Files.createTempDirectory("art").toFile()
        run("InstallerArtKt", out)
        assertEquals(493 to 312, size(File(out, "dialog.bmp")))
        assertEquals(493 to 58, size(File(out, "banner.bmp")))
    }

    @Test
    fun `SiteArt writes eight paintings`() {
        val out = Files.createTempDirectory("site").toFile()
        run("SiteArtKt", out)
        val files = out.listFiles()!!.filter { it.name.endsWith(".jpg") }
        assertEquals(8, files.size)
        files.forEach { assertEquals(540 to 720, size(it)) }
    }
}
