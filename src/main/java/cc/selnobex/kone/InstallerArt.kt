package cc.selnobex.kone

import cc.selnobex.kone.ink.InkGallery
import cc.selnobex.kone.ink.linear
import cc.selnobex.kone.ui.Glyphs
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathFillMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Renders the Windows installer's two images:
 *
 *  - `banner.bmp`  493x58  the brand mark over a hairline rule along the bottom edge.
 *  - `dialog.bmp`  493x312 with a 164px-wide left panel holding an image from [InkGallery],
 *    faded toward the right edge of the panel so it dissolves into the paper colour.
 *
 * Both are flattened and written as 24-bit BMP into the directory given as the first argument
 * (`build/wix` when none is given).
 */
fun main(args: Array<String>) {
    val out = File(args.firstOrNull() ?: "build/wix").apply { mkdirs() }

    // Wizard face colour (#F0F2F5): the page the bitmaps are blended into.
    val paper = 0xFFF0F2F5.toInt()

    // --- Dialog art: one gallery image, faded to paper up its right edge. ---------------------
    val W = 493
    val H = 312
    // This takes the second image, so paint must return at least two; runBlocking waits on the
    // suspending call from a plain main.
    val blossom = runBlocking { InkGallery.paint(false) }[1]
    val dialog = Surface.makeRasterN32Premul(W, H)
    dialog.canvas.clear(paper)
    // The destination is 276.12 x 368.16 (width is 0.75 of height), reaching x = 236.12 and y =
    // 338.16, past the 164px panel and the bottom edge.
    // dstIN the horizontal fade: the image keeps its own pixels on the left and dissolves to
    // the page colour over the right part of the panel.
    dialog.canvas.saveLayer(0f, 0f, 164f, H.toFloat(), null).also {
        dialog.canvas.drawImageRect(
            blossom,
            Rect.makeWH(blossom.width.toFloat(), blossom.height.toFloat()),
            // Drawn bleeding off the top/left; the fade carries it into paper.
            Rect.makeXYWH(-40f, -30f, 368.15997f * 0.75f, 368.15997f),
            SamplingMode.LINEAR,
            null,
            true,
        )
        dialog.canvas.drawRect(
            Rect.makeWH(164f, H.toFloat()),
            Paint().apply {
                blendMode = BlendMode.DST_IN
                shader = linear(
                    0f, 0f, 164f, 0f,
                    intArrayOf(0xFF000000.toInt(), 0xFF000000.toInt(), 0x00000000),
                    floatArrayOf(0f, 0.7f, 1f),
                )
            },
        )
    }.let { dialog.canvas.restoreToCount(it) }
    save(dialog, File(out, "dialog.bmp"))

    // --- Banner: the mark, small and rested top-right over a hairline. ------------------------
    val bw = 493
    val bh = 58
    val banner = Surface.makeRasterN32Premul(bw, bh)
    banner.canvas.clear(paper)
    banner.canvas.drawRect(
        Rect.makeXYWH(0f, (bh - 1).toFloat(), bw.toFloat(), 1f),
        Paint().apply { color = 0x1F1C2622 },
    )
    val cjk = Glyphs.mark.map {
        // Even-odd fill lets overlapping subpaths cut holes instead of filling solid.
        Path.makeFromSVGString(it).apply { fillMode = PathFillMode.EVEN_ODD }
    }
    banner.canvas.save()
    banner.canvas.translate((bw - 50).toFloat(), 10f)
    banner.canvas.scale(1f / 3f, 1f / 3f)
    // This runs after the scale, so it lifts the mark by 4/3 px: a mark point (x, y) lands at (443
    // + x/3, 10 + (y - 4)/3).
    banner.canvas.translate(0f, -4f)
    for (p in cjk) {
        banner.canvas.drawPath(p, Paint().apply { isAntiAlias = true; color = 0xFF1C2622.toInt() })
    }
    banner.canvas.restore()
    save(banner, File(out, "banner.bmp"))
}

/** Re-encode a Skia surface as a flat (no-alpha) 24-bit BMP via the JVM's own ImageIO. */
private fun save(surface: Surface, file: File) {
    val png = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
    val src = ImageIO.read(ByteArrayInputStream(png))
    // Drawing onto a TYPE_INT_RGB image drops alpha, leaving the flat 24-bit pixels that the BMP
    // writer takes.
    val flat = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
    flat.createGraphics().apply { drawImage(src, 0, 0, null); dispose() }
    // ImageIO.write returns false instead of throwing when no writer accepts the image, so check
    // turns that into an error.
    check(ImageIO.write(flat, "bmp", file)) { "no BMP writer" }
}
