/*
 * Produces website JPEGs of the ink paintings. For light and then dark, main asks InkGallery for
 * the painted scroll, shrinks each image to 540x720 with scaled, and hands it to jpeg. jpeg
 * round-trips the Skia image through PNG into ImageIO, flattens it to opaque RGB, and writes it at
 * quality 0.86.
 */
package cc.selnobex.kone

import cc.selnobex.kone.ink.InkGallery
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/** Renders the ink paintings as 540x720 JPEGs for the website, in light and dark. */
fun main(args: Array<String>) {
    val out = File(args.firstOrNull() ?: "build/site/art").apply { mkdirs() }
    // Files are named by position, so this list must follow the gallery's order.
    val names = listOf("liberty", "goldengate", "halfdome", "rainier")

    for (dark in listOf(false, true)) {
        val gallery = runBlocking { InkGallery.scroll(dark) }
        gallery.forEachIndexed { index, painting ->
            val small = scaled(painting, 540, 720)
            File(out, "${names[index]}-${if (dark) "dark" else "light"}.jpg").jpeg(small)
        }
    }
}

private fun scaled(image: Image, width: Int, height: Int): Image {
    val surface = Surface.makeRasterN32Premul(width, height)
    // The whole source is stretched onto the whole target, so a painting of another aspect ratio
    // is distorted rather than cropped.
    surface.canvas.drawImageRect(
        image,
        Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
        Rect.makeWH(width.toFloat(), height.toFloat()),
        SamplingMode.LINEAR,
        null,
        true,
    )
    return surface.makeImageSnapshot()
}

private fun File.jpeg(image: Image) {
    val png = ImageIO.read(ByteArrayInputStream(image.encodeToData(EncodedImageFormat.PNG)!!.bytes))
    // Drawing onto TYPE_INT_RGB drops any alpha channel before JPEG encoding.
    val flat = BufferedImage(png.width, png.height, BufferedImage.TYPE_INT_RGB)
    flat.createGraphics().run {
        drawImage(png, 0, 0, null)
        dispose()
    }
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    val param = writer.defaultWriteParam.apply {
        compressionMode = ImageWriteParam.MODE_EXPLICIT
        compressionQuality = 0.86f
    }
    ImageIO.createImageOutputStream(this).use { stream ->
        writer.output = stream
        writer.write(null, IIOImage(flat, null, null), param)
    }
    writer.dispose()
}
