/*
 * Maps each NodeWeather to a list of SVG path data strings whose coordinates lie within a 24-by-24
 * box. A when expression without else compiles only while its branches cover every NodeWeather
 * value, so a new value needs a branch here.
 */
package cc.selnobex.kone.ui

/** SVG path data for each node weather glyph. */
object WeatherGlyphs {
fun paths(weather: NodeWeather): List<String> = when (weather) {
    // The rays are built from two literals joined into one path string.
    NodeWeather.Clear -> listOf(
        "M16.2 12a4.2 4.2 0 1 1-8.4 0a4.2 4.2 0 1 1 8.4 0",
        "M12 2.8v2.4M12 18.8v2.4M2.8 12h2.4M18.8 12h2.4" +
            "M5.5 5.5l1.7 1.7M16.8 16.8l1.7 1.7M5.5 18.5l1.7-1.7M16.8 7.2l1.7-1.7",
    )
    NodeWeather.Cut -> listOf(
        "M7.3 15.2h-.6a3.6 3.6 0 0 1-.3-7.2a5.2 5.2 0 0 1 10-1a3.8 3.8 0 0 1 1.3 7.4",
        "M12.8 11.2l-2.5 4.1h3.4l-2.3 4.2", // bolt
    )
    NodeWeather.Mist -> listOf(
        "M3.5 8.5c2-1.3 4-1.3 6 0s4 1.3 6 0 3.5-1.1 5-.5",
        "M3 12.5c2-1.3 4-1.3 6 0s4 1.3 6 0 4-1.1 6-.4",
        "M5.5 16.5c1.7-1.1 3.4-1.1 5.1 0s3.4 1.1 5.1 0 2.6-.8 3.8-.3",
    )
    NodeWeather.Rest -> listOf(
        "M18.8 14.6A7.4 7.4 0 0 1 9.4 5.2a7.4 7.4 0 1 0 9.4 9.4z", // crescent
        "M17.8 3.6v2.6M16.5 4.9h2.6", // small plus
    )
}
}
