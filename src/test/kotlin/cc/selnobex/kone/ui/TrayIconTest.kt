/*
 * Checks TrayIcon. On a light taskbar, the pixel at 25,25 takes the weather's pigment for Clear,
 * Mist and Cut, but not for Rest. The tooltip with no node shows the Rest character.
 */
package cc.selnobex.kone.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class TrayIconTest {
    private fun badge(weather: NodeWeather) = TrayIcon.image(weather, darkTaskbar = false).getRGB(25, 25)

    @Test
    fun `the tray icon wears the node weather's pigment, and none at rest`() {
        for (weather in listOf(NodeWeather.Clear, NodeWeather.Mist, NodeWeather.Cut)) {
            assertEquals(weather.pigment.toInt(), badge(weather))
        }
        assertNotEquals(NodeWeather.Rest.pigment.toInt(), badge(NodeWeather.Rest))
        assertEquals("KOne · ${NodeWeather.Rest.char}", TrayIcon.tip(null, online = true))
    }
}
