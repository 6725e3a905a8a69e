package cc.selnobex.kone.city

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect

/** The gallery's paintings, decoded on a background dispatcher, then kept
 *  by scene id. */
object CityGallery {

    private val decoded = mutableMapOf<String, ScenePaintings>()

    /**
     * Every painting, already decoded, or null if any one of them is not
     * decoded yet.
     */
    fun ready(scenes: List<CityScene>): List<ScenePaintings>? = synchronized(decoded) {
        // The return inside map leaves ready itself, so a single undecoded scene makes the whole
        // answer null.
        scenes.map { decoded[it.id] ?: return null }
    }

    /** Drops every decoded painting. */
    fun rest() = synchronized(decoded) { decoded.clear() }

    /** Decodes every painting not kept yet, then keeps only these scenes. */
    suspend fun load(scenes: List<CityScene>): List<ScenePaintings> = withContext(Dispatchers.Default) {
        // The lock is held only for each lookup, so decoding never blocks ready(). If any painting
        // is missing, load throws before anything is stored.
        val loaded = scenes.map { scene ->
            synchronized(decoded) { decoded[scene.id] } ?: run {
                val night = Cities.painting(scene, true)
                    ?: error("no night painting for ${scene.id}")
                val day = Cities.painting(scene, false)
                    ?: error("no day painting for ${scene.id}")
                ScenePaintings(
                    day = day.toComposeImageBitmap(),
                    night = night.toComposeImageBitmap(),
                    lights = lights(scene, night),
                    facades = facades(scene, day),
                )
            }
        }
        synchronized(decoded) {
            // Store first, then prune, so every requested scene survives the prune.
            scenes.forEachIndexed { i, s -> decoded[s.id] = loaded[i] }
            // scenes not asked for this time are dropped
            decoded.keys.retainAll(scenes.map { it.id }.toSet())
        }
        loaded
    }

    /**
     * The lit windows in the night painting, found in a copy of it at most
     * 768 pixels wide.
     */
    private fun lights(scene: CityScene, night: Image): List<WindowLight> {
        val (px, w, h) = laidBack(scene, night, 768)
        return windowLights(scene.id, SceneMotion.of(scene), px, w, h)
    }

    /**
     * The facade mask of the day painting, built from a copy of it at most
     * 480 pixels wide.
     */
    private fun facades(scene: CityScene, day: Image): ImageBitmap {
        val (px, w, h) = laidBack(scene, day, 480)
        val mask = facadeMask(px, w, h)
        return Image.makeRaster(
            imageInfo = ImageInfo(w, h, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL),
            bytes = mask,
            rowBytes = w * 4,
        ).toComposeImageBitmap()
    }

    /** The painting drawn at most [most] pixels wide into the scene's crop,
     *  read back as RGBA bytes along with its width and height. */
    private fun laidBack(scene: CityScene, painting: Image, most: Int): Triple<ByteArray, Int, Int> {
        // Paintings narrower than the limit keep their own width and are never scaled up.
        val w = minOf(most, painting.width)
        // For example, w = 768 with crop aspect 1.6 gives h = 480.
        val h = maxOf(1, (w / scene.crop.aspect).jsRound())
        val surface = Bitmap().apply {
            allocPixels(ImageInfo(w, h, ColorType.RGBA_8888, ColorAlphaType.PREMUL))
        }
        Canvas(surface).use { canvas ->
            val dst = Rect.makeXYWH(0f, (scene.crop.top * h).toFloat(), w.toFloat(), (scene.crop.height * h).toFloat())
            canvas.drawImageRect(painting, dst)
        }
        val bytes = surface.readPixels() ?: error("could not read ${scene.id}")
        surface.close()
        return Triple(bytes, w, h)
    }
}
