/*
 * Draws the tray icon on a Skia raster in a 108-unit design grid, then converts it to an AWT
 * BufferedImage, and also formats the hover text. Each image call makes and closes its own
 * surface.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.ink.paint
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathFillMode
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Surface

/**
 * 按节点天气合成托盘图标:标记铺底,非休眠时右下叠天气角标。
 * 默认 32×32。
 */
object TrayIcon {
    /**
     * Parsed once when the object initialises; even-odd fill lets inner subpaths cut holes in the
     * mark.
     */
    private val mark: List<Path> = Glyphs.mark.map { Path.makeFromSVGString(it).apply { fillMode = PathFillMode.EVEN_ODD } }

    fun image(weather: NodeWeather, darkTaskbar: Boolean, size: Int = 32): BufferedImage {
        val surface = Surface.makeRasterN32Premul(size, size)
        val c = surface.canvas
        // Maps the 108-unit design grid to pixels, so at size 32, k is about 0.296.
        val k = size / 108f
        val plate = if (darkTaskbar) 0xFF202020.toInt() else 0xFFE6E8EB.toInt()

        // 标记:按任务栏明暗取色,休眠时半透明
        val resting = weather == NodeWeather.Rest
        // The translate comes after the scale, so -6 and -8 are design units that shift the mark
        // up and left.
        c.save(); c.scale(k, k); c.translate(-6f, -8f)
        val ink = paint { color = if (darkTaskbar) 0xFFFFFFFF.toInt() else 0xFF1C1C1C.toInt(); alpha = if (resting) 128 else 255 }
        mark.forEach { p -> c.drawPath(p, ink) }
        c.restore()

        // 角标:天气色填充,任务栏底色描边
        if (!resting) {
            // A 44-unit square inset 2 units from the bottom-right corner, so x and y are both 62.
            val badge = RRect.makeXYWH(108f - 44f - 2f, 108f - 44f - 2f, 44f, 44f, 8f)
            c.save(); c.scale(k, k)
            c.drawRRect(badge, paint { color = weather.pigment.toInt(); mode = PaintMode.FILL })
            c.drawRRect(badge, paint { color = plate; mode = PaintMode.STROKE; strokeWidth = 9f })
            c.restore()
        }

        // Encodes to PNG and decodes it through ImageIO to turn the Skia image into an AWT image.
        val pixels = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
        surface.close()
        return ImageIO.read(ByteArrayInputStream(pixels))
    }

    /** 悬浮提示:节点名、天气符与延迟;离线或无节点时只显示休眠符。 */
    fun tip(node: Node?, online: Boolean): String =
        if (!online || node == null) "KOne · ${NodeWeather.Rest.char}"
        else "KOne · ${node.caption} ${node.weather.char} ${delayText(node.delay)}"
}
