/*
 * Holds icon outlines as lists of SVG path-data strings and turns them into Compose Path objects
 * with parse. parse runs a fresh PathParser on each string and sets the chosen fill type, NonZero
 * by default, returning one Path per string in list order.
 */
package cc.selnobex.kone.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.PathParser

/**
 * SVG path data for the app's glyphs, one string per subpath group.
 */
object Glyphs {
    /**
     * Four 7-unit squares with 1.5-unit rounded corners in a 2×2 grid. For example, the first runs
     * from x 3.5 to 10.5: it starts at 5, and h4 plus the corner arc adds 5.5.
     */
    val dashboard = listOf(
        "M5 3.5h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4a1.5 1.5 0 0 1-1.5-1.5v-4a1.5 1.5 0 0 1 1.5-1.5z",
        "M15 3.5h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4a1.5 1.5 0 0 1-1.5-1.5v-4a1.5 1.5 0 0 1 1.5-1.5z",
        "M5 13.5h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4a1.5 1.5 0 0 1-1.5-1.5v-4a1.5 1.5 0 0 1 1.5-1.5z",
        "M15 13.5h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4a1.5 1.5 0 0 1-1.5-1.5v-4a1.5 1.5 0 0 1 1.5-1.5z",
    )
    val nodes = listOf(
        "M5 4h14a1.5 1.5 0 0 1 1.5 1.5v3.5a1.5 1.5 0 0 1-1.5 1.5H5a1.5 1.5 0 0 1-1.5-1.5V5.5A1.5 1.5 0 0 1 5 4z",
        "M5 13.5h14a1.5 1.5 0 0 1 1.5 1.5v3.5a1.5 1.5 0 0 1-1.5 1.5H5a1.5 1.5 0 0 1-1.5-1.5V15A1.5 1.5 0 0 1 5 13.5z",
        "M7 7.25h1.5M7 16.75h1.5M11 7.25h6M11 16.75h6",
    )
    /**
     * These entries are open strokes with no closing z.
     */
    val rules = listOf(
        "M12 20.5v-6.5L6.5 8.5V4",
        "M12 14l5.5-5.5V4",
        "M4 6.5L6.5 4L9 6.5",
        "M15 6.5L17.5 4L20 6.5",
    )
    val log = listOf(
        "M6 3.5h8.5L19 8v12.5H6z",
        "M14.5 3.5V8H19",
        "M9 12.5h7M9 16h7",
    )
    val tools = listOf(
        "M5 4.5h14a2 2 0 0 1 2 2v11a2 2 0 0 1-2 2h-14a2 2 0 0 1-2-2v-11a2 2 0 0 1 2-2z",
        "M7 10l3 2.5L7 15M12.5 15.5h4.5",
    )
    /**
     * Two circles centred at 12,12, with radii 3.2 and 6.8, each drawn as two half arcs. Eight
     * 2.6-unit spokes sit between and outside them.
     */
    val settings = listOf(
        "M15.2 12a3.2 3.2 0 1 1-6.4 0a3.2 3.2 0 1 1 6.4 0",
        "M18.8 12a6.8 6.8 0 1 1-13.6 0a6.8 6.8 0 1 1 13.6 0",
        "M12 2.6v2.6M12 18.8v2.6M2.6 12h2.6M18.8 12h2.6M5.4 5.4l1.8 1.8M16.8 16.8l1.8 1.8M5.4 18.6l1.8-1.8M16.8 7.2l1.8-1.8",
    )
    val power = listOf(
        "M12 3.5v8",
        "M6.4 7.2a7.6 7.6 0 1 0 11.2 0",
    )
    val paste = listOf(
        "M9 3.5h6a1 1 0 0 1 1 1v2a1 1 0 0 1-1 1h-6a1 1 0 0 1-1-1v-2a1 1 0 0 1 1-1z",
        "M8 5.5H6.5a1 1 0 0 0-1 1v13a1 1 0 0 0 1 1h11a1 1 0 0 0 1-1v-13a1 1 0 0 0-1-1H16",
    )
    val home = listOf(
        "M4 11.5L12 4l8 7.5",
        "M6.5 10v9.5h11V10",
    )
    val check = listOf("M5 12.5l4.2 4.2L19 7")
    /**
     * Window-control glyphs use coordinates between 1 and 11, not the 0–24 range used above.
     */
    val minimize = listOf("M1 6h10")
    val maximize = listOf("M1.5 1.5h9v9h-9z")
    val close = listOf("M1.5 1.5l9 9M10.5 1.5l-9 9")
    /**
     * Coordinates here span x 12–105 and y 25–90. The first string joins three closed subpaths
     * with spaces, so parse yields one Path holding all three.
     */
    val mark = listOf(
        "M12,90 L27,72 L33,66 L43,63 L49,51 L53,45 L55,38 L60,33 L64,25 L68,28 L70,29 L74,40 L76,43 L78,49 L82,50 L88,62 L95,73 L105,90 L74,87 L52,86 L34,88 Z " +
            "M66,31 L69,49 L82,76 L86,85 L73,69 L65,43 Z " +
            "M52,52 L55,59 L58,75 L66,83 L51,70 L47,64 Z",
        "M52,41 H55 V39 H56 V41 H58 V44 H56 V43 H55 V45 H52 Z",
    )

    // Parses each path string into a Compose Path with the given fill type.
    fun parse(data: List<String>, fill: PathFillType = PathFillType.NonZero): List<Path> =
        data.map { PathParser().parsePathString(it).toPath().also { p -> p.fillType = fill } }
}
