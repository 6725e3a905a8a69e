/*
 * Checks three parts of the city scene on the fixed date March 20, 2026: the sky model, the
 * synthesized ambient sound and the daily city pick. Sky positions are computed at each scene's
 * local noon and midnight, turned into instants through the scene's own time zone. The sound tests
 * render one-second blocks from a Soundscape after setting its mix and measure the loudest sample.
 */
package cc.selnobex.kone.city

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class CityTest {
    /**
     * The March equinox falls on or near this date, so day and night are close to equal length in
     * every scene.
     */
    private val date = LocalDate.of(2026, 3, 20)

    /**
     * The given wall-clock time on date in the scene's zone, as epoch milliseconds.
     */
    private fun localMillis(scene: CityScene, time: LocalTime) =
        date.atTime(time).atZone(ZoneId.of(scene.zone)).toInstant().toEpochMilli()

    @Test
    fun `the sun stands above the horizon at the scene's noon and below it at its midnight`() {
        for (scene in Cities.all) {
            val noon = Sky.at(scene, localMillis(scene, LocalTime.NOON))
            val midnight = Sky.at(scene, localMillis(scene, LocalTime.MIDNIGHT))
            // With the sun more than 30 degrees from the horizon, daylight is expected to sit
            // exactly at its ends: 1.0 at noon and 0.0 at midnight.
            assertTrue(noon.sunAltitude > 30 && noon.daylight == 1.0, "${scene.id} noon ${noon.sunAltitude}")
            assertTrue(midnight.sunAltitude < -30 && midnight.daylight == 0.0, "${scene.id} midnight ${midnight.sunAltitude}")
            // At noon the sun stands south-east to south-west of the northern cities (zones keep summer time).
            assertTrue(abs(noon.sunAzimuth - 180) < 40, "${scene.id} azimuth ${noon.sunAzimuth}")
        }
    }

    /**
     * A block of scape.rate samples is one second of sound. Three blocks are rendered into the
     * same array, so only the third is measured; the result is its peak absolute sample.
     */
    private fun loudness(mix: Soundscape.Mix): Double {
        val scape = Soundscape()
        scape.follow(mix)
        val block = FloatArray(scape.rate)
        repeat(3) { scape.render(block) }
        return block.maxOf { abs(it.toDouble()) }
    }

    @Test
    fun `wind and rain sound, a still dry land is silent`() {
        // Only the first field set gives a peak above 0.01, and so does only the second; both at
        // zero must give exactly 0.
        assertTrue(loudness(Soundscape.Mix(1.4, 0.0, "land")) > 0.01)
        assertTrue(loudness(Soundscape.Mix(0.0, 0.8, "land")) > 0.01)
        assertEquals(0.0, loudness(Soundscape.Mix(0.0, 0.0, "land")))
    }

    @Test
    fun `a fading mix falls silent`() {
        val scape = Soundscape()
        scape.follow(Soundscape.Mix(1.0, 0.5, "sea"))
        scape.render(FloatArray(scape.rate))
        // A null mix lets the sound fade; twenty more seconds must end with silent true.
        scape.follow(null)
        repeat(20) { scape.render(FloatArray(scape.rate)) }
        assertTrue(scape.silent)
    }

    @Test
    fun `the pick rotates daily and puts the home city first`() {
        val today = Cities.pick("CN", date).map { it.id }
        val tomorrow = Cities.pick("CN", date.plusDays(1)).map { it.id }
        // Tomorrow's pick holds the same cities in a different order, and the day after repeats
        // today's order.
        assertEquals(today.toSet(), tomorrow.toSet())
        assertNotEquals(today, tomorrow)
        assertEquals(today, Cities.pick("CN", date.plusDays(2)).map { it.id })
        assertEquals("hong-kong", Cities.pick("HK", date).first().cityId)
        // An unknown country code gives an empty pick.
        assertTrue(Cities.pick("ZZ", date).isEmpty())
    }
}
