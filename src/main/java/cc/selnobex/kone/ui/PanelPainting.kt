package cc.selnobex.kone.ui

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asSkiaPath
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import cc.selnobex.kone.city.CityScene
import cc.selnobex.kone.city.SceneMotion
import cc.selnobex.kone.city.ScenePaintings

import kotlin.math.roundToInt

/** One district panel, fully rendered: the two painting layers blended at the current daylight
 *  and the scene's water bank band [banks], both cached as bitmaps. [fits] is false when the
 *  panel size or daylight has changed, so the caller knows to repaint. */
class PanelPainting(
    val image: ImageBitmap,
    /** The scene's water bank band, drawn as a soft stroke along the water outlines. Null when
     *  the scene has no water. */
    val banks: ImageBitmap?,
    private val key: String,
) {
    fun fits(w: Int, h: Int, daylight: Double): Boolean = key == key(w, h, daylight)

    companion object {
        // Daylight is rounded to thousandths, so 320x200 at 0.25 gives "320x200@250". Daylight
        // changes under about 0.0005 map to the same key and do not force a repaint.
        private fun key(w: Int, h: Int, daylight: Double): String =
            "${w}x$h@${(daylight * 1000).roundToInt()}"

        fun make(
            scene: CityScene,
            paintings: ScenePaintings,
            daylight: Double,
            w: Int,
            h: Int,
            /** Bank band built earlier and reused; built here when null. */
            banks: ImageBitmap?,
        ): PanelPainting {
            // Each painting is stretched to the panel rect. The day layer rides at [daylight]
            // over the full night layer, and the night layer is skipped entirely once it is
            // fully day.
            val image = ImageBitmap(w, h)
            val canvas = Canvas(image)
            // One Paint serves both layers; its alpha is reset before each draw.
            val blend = Paint().apply { filterQuality = FilterQuality.High }
            // Order matters: night is painted first and day is laid over it.
            listOf(
                paintings.night to 1f,
                paintings.day to daylight.toFloat(),
            ).forEach { (layer, alpha) ->
                if (alpha <= 0f || (layer === paintings.night && daylight >= 1.0)) return@forEach
                blend.alpha = alpha
                canvas.drawImageRect(
                    image = layer,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(layer.width, layer.height),
                    dstOffset = IntOffset.Zero,
                    dstSize = IntSize(w, h),
                    paint = blend,
                )
            }
            // A caller-supplied bank band is kept as is. For a waterless scene banks() returns
            // null, so it runs again on every call.
            return PanelPainting(image, banks ?: banks(scene, w, h), key(w, h, daylight))
        }

        /** The scene's water bank band as a transparent bitmap: a blurred stroke along every
         *  water outline and water exclusion. Null for a scene with no water. */
        private fun banks(scene: CityScene, w: Int, h: Int): ImageBitmap? {
            val motion = SceneMotion.of(scene)
            if (motion.water.isEmpty()) return null
            val cover = Cover(0, w, h, scene)
            val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(w, h)
            org.jetbrains.skia.Paint().use { paint ->
                paint.mode = org.jetbrains.skia.PaintMode.STROKE
                // Stroke width and blur both scale with cover.css, so the band keeps its look at
                // any panel size.
                paint.strokeWidth = (2.2 * cover.css).toFloat()
                paint.color = -0x48000000
                paint.maskFilter = org.jetbrains.skia.MaskFilter.makeBlur(
                    org.jetbrains.skia.FilterBlurMode.NORMAL,
                    (1.1 * cover.css).toFloat(),
                )
                (motion.water + motion.waterExclusions).forEach { water ->
                    surface.canvas.drawPath(path(water, cover).asSkiaPath(), paint)
                }
            }
            // The snapshot must be taken before close() releases the surface.
            val bitmap = surface.makeImageSnapshot().toComposeImageBitmap()
            surface.close()
            return bitmap
        }
    }
}
