package cc.selnobex.kone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import cc.selnobex.kone.city.Ambient
import cc.selnobex.kone.city.Cities
import cc.selnobex.kone.city.CityGallery
import cc.selnobex.kone.city.NullAudio
import cc.selnobex.kone.city.WeatherProfile
import cc.selnobex.kone.ink.InkGallery
import java.time.LocalDate
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image

class BackdropTest {
    /** Mean brightness (0..255) of the last of a few frames, a second apart. */
    private fun brightness(content: @Composable () -> Unit): Double =
        ImageComposeScene(480, 300, content = content).use { scene ->
            var image: Image = scene.render(0)
            for (i in 1..4) { Thread.sleep(100); image = scene.render(i * 1_000_000_000L) }
            val bitmap = Bitmap.makeFromImage(image)
            var sum = 0.0
            for (y in 0 until 300 step 5) for (x in 0 until 480 step 5) {
                val c = bitmap.getColor(x, y)
                sum += ((c shr 16 and 255) + (c shr 8 and 255) + (c and 255)) / 3.0
            }
            sum / (60 * 96)
        }

    @Test
    fun `the city backdrop follows the clock and feeds its sound, and the ink one paints`() {
        // The paintings are decoded first, so both backdrops show from their first frame.
        runBlocking { CityGallery.load(Cities.pick("CN", LocalDate.of(2026, 3, 20))); InkGallery.scroll(false) }
        val ambient = Ambient()
        val weather = mapOf("shanghai" to WeatherProfile(0.4, rain = 0.6, wind = 1.3))
        // Noon and midnight in Shanghai and Hong Kong.
        val day = brightness {
            CompositionLocalProvider(LocalAmbient provides ambient) {
                CityScroll("CN", at = Instant.parse("2026-03-20T04:00:00Z"), weather = weather)
            }
        }
        val night = brightness { CityScroll("CN", at = Instant.parse("2026-03-20T16:00:00Z"), weather = weather) }
        assertTrue(day > night + 40, "day $day, night $night")
        // The sound thread writes to the line on its own; give it a few seconds at most.
        val until = System.currentTimeMillis() + 5_000
        while (NullAudio.peak <= 100 && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(NullAudio.peak > 100, "sound peak ${NullAudio.peak}")
        assertTrue(brightness { Handscroll() } in 60.0..254.0)
    }
}
