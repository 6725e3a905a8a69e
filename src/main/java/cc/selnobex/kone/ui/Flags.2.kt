/*
 * Paints small flag pictures with Compose drawing calls, stored as DrawScope lambdas in a map
 * keyed by two-letter code and read through draw and drawn. Each lambda paints in order on a
 * 20-by-14 grid, so later calls cover earlier ones. Every helper recomputes its unit k from the
 * current draw width. The helpers turn grid coordinates into pixels for rectangles, circles,
 * rings, half-discs, polygons, stars, rotated bars and ellipses. stripes, bands and nordic return
 * reusable lambdas, and unionJack draws into any sub-rectangle inside a save, clip and restore
 * pair. Height is never read, so a draw area that is not 0.7 times as tall as it is wide gets the
 * picture scaled by width only.
 */
package cc.selnobex.kone.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Small hand-drawn Compose flag pictures, one per ISO 2-letter country
 * code.
 */
object Flags {
    /**
     * Geometry: every picture lays itself out on a 20×14 grid scaled to
     * the width of the draw area.  `box(x, y, w, h, col)` draws a
     * rectangle into that grid; `dot(x, y, r, col)` a circle.
     */
    private fun DrawScope.box(x: Float, y: Float, w: Float, h: Float, color: Color) {
        // k is pixels per grid unit, taken from the width alone: a 40 px wide area gives k = 2, so
        // box(0, 0, 20, 14) fills 40 by 28 px.
        val k = size.width / 20f
        drawRect(color, topLeft = Offset(x * k, y * k), size = Size(w * k, h * k))
    }

    /**
     * Centre and radius are both grid units, so with k = 2 the JP disc of radius 4.2 is 8.4 px
     * across its radius.
     */
    private fun DrawScope.dot(x: Float, y: Float, r: Float, color: Color) {
        val k = size.width / 20f
        drawCircle(color, radius = r * k, center = Offset(x * k, y * k))
    }

    /**
     * The stroke straddles the circle of radius r, so the painted band reaches width/2 inside and
     * outside it; width is scaled by k like every other length.
     */
    private fun DrawScope.ring(
        x: Float,
        y: Float,
        r: Float,
        width: Float,
        color: Color,
    ) {
        val k = size.width / 20f
        drawCircle(color, radius = r * k, center = Offset(x * k, y * k), style = Stroke(width * k))
    }

    /** Upper (top=true) or lower half-disc, flat edge along the diameter. */
    private fun DrawScope.half(
        x: Float,
        y: Float,
        r: Float,
        top: Boolean,
        color: Color,
    ) {
        // The bounding square is the full circle's, topLeft at centre minus r. useCenter closes
        // the arc through the centre, giving a filled half-disc. With top the sweep runs 180° to
        // 360° through 270°, which is straight up in y-down space.
        val k = size.width / 20f
        // Angle 0 is at 3 o'clock, sweeping clockwise in y-down space.
        drawArc(
            color = color,
            startAngle = if (top) 180f else 0f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = Offset((x - r) * k, (y - r) * k),
            size = Size(2 * r * k, 2 * r * k),
        )
    }

    /** A filled polygon in grid units. */
    private fun DrawScope.shape(
        color: Color,
        vararg pts: Pair<Float, Float>,
    ) {
        // The vararg is copied into a list for polygon, which closes the path, so callers need not
        // repeat the first point.
        val k = size.width / 20f
        drawPath(polygon(k, pts.toList()), color)
    }

    /** A stroked polygon in grid units. */
    private fun DrawScope.outline(
        color: Color,
        width: Float,
        vararg pts: Pair<Float, Float>,
    ) {
        val k = size.width / 20f
        drawPath(polygon(k, pts.toList()), color, style = Stroke(width * k))
    }

    /**
     * Builds a path by scaling each grid point by k: the first point starts the contour and the
     * rest join it with straight lines.
     */
    private fun polygon(
        k: Float,
        pts: List<Pair<Float, Float>>,
    ): Path =
        Path().apply {
            // Index 0 must use moveTo; a lineTo first would start the path from the origin.
            pts.forEachIndexed { i, (x, y) ->
                if (i == 0) moveTo(x * k, y * k) else lineTo(x * k, y * k)
            }
            // close() adds the closing edge from the last point back to the first, which both
            // shape and outline depend on.
            close()
        }

    /**
     * A regular star in grid units, first point straight up.
     * [inner] is the inner/outer radius ratio; [rotate] tilts in
     * degrees.
     */
    private fun DrawScope.star(
        x: Float,
        y: Float,
        r: Float,
        color: Color,
        points: Int = 5,
        inner: Float = 0.382f,
        rotate: Float = 0f,
    ) {
        val k = size.width / 20f
        val path = Path()
        // Twice as many vertices as points, alternating outer tip and inner notch, so a 5-point
        // star has 10 vertices.
        for (i in 0 until points * 2) {
            // Steps are PI/points apart, 36° for five points, from -90° (straight up in y-down
            // space) plus rotate in radians. For i = 1 with five points and no tilt, a = -54°.
            val a = -PI / 2 + i * PI / points + rotate * PI / 180
            // Even indices sit on r and odd ones on r times inner: with r = 1 and the default
            // ratio, notches lie 0.382 from the centre.
            val rr = if (i % 2 == 0) r else r * inner
            val px = (x + rr * cos(a).toFloat()) * k
            val py = (y + rr * sin(a).toFloat()) * k
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        // Closing joins the last notch back to the first tip.
        path.close()
        drawPath(path, color)
    }

    /**
     * A thick line segment in grid units, [w] long and [h] thick,
     * centred on (x, y) and turned [rotate] degrees.  [shift] offsets
     * the bar sideways along the rotated normal.
     */
    private fun DrawScope.bar(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        shift: Float,
        rotate: Float,
        color: Color,
    ) {
        // (ux, uy) is the bar's unit direction and (-uy, ux) its normal, so shift moves the centre
        // sideways without changing length or angle.
        val k = size.width / 20f
        val a = rotate * PI / 180
        val ux = cos(a).toFloat()
        val uy = sin(a).toFloat()
        // With rotate 0 and shift 0.7 the centre moves to (x, y + 0.7), straight down; with rotate
        // 90 it moves left by 0.7.
        val cx = x - uy * shift
        val cy = y + ux * shift
        // The endpoints sit w/2 either side of the shifted centre and strokeWidth gives the
        // thickness h. Butt caps keep the painted length exactly w.
        drawLine(
            color,
            Offset((cx - ux * w / 2) * k, (cy - uy * w / 2) * k),
            Offset((cx + ux * w / 2) * k, (cy + uy * w / 2) * k),
            strokeWidth = h * k,
            cap = StrokeCap.Butt,
        )
    }

    /**
     * An ellipse at (x, y) in grid units, `rx`×`ry` across, turned
     * [rotate] degrees about its own centre.
     */
    private fun DrawScope.petal(
        x: Float,
        y: Float,
        rx: Float,
        ry: Float,
        rotate: Float,
        color: Color,
    ) {
        // rx and ry are full widths, not radii: 2.2 by 1.2 means 2.2 units across. The oval's box
        // is centred on (x, y).
        val k = size.width / 20f
        // The rotation changes the canvas transform for everything after it, so save must come
        // before it and restore after the oval; otherwise later shapes would draw turned.
        drawContext.canvas.save()
        drawContext.transform.rotate(rotate, pivot = Offset(x * k, y * k))
        drawOval(color, Offset((x - rx / 2) * k, (y - ry / 2) * k), Size(rx * k, ry * k))
        drawContext.canvas.restore()
    }

    /**
     * One maple leaf at (x, y) with outer radius [r], as a single
     * filled polygon of 25 boundary points.
     */
    private fun DrawScope.leaf(
        x: Float,
        y: Float,
        r: Float,
        color: Color,
    ) {
        // Unit leaf (radius 1): five lobes with the stem at the bottom.
        val unit =
            listOf(
                0.00f to -1.00f,
                +0.18f to -0.62f,
                +0.36f to -0.72f,
                +0.30f to -0.32f,
                +0.62f to -0.50f,
                +0.56f to -0.28f,
                +0.78f to -0.32f,
                +0.62f to +0.02f,
                +0.74f to +0.10f,
                +0.36f to +0.36f,
                +0.40f to +0.52f,
                +0.06f to +0.48f,
                +0.06f to +0.86f,
                -0.06f to +0.86f,
                -0.06f to +0.48f,
                -0.40f to +0.52f,
                -0.36f to +0.36f,
                -0.74f to +0.10f,
                -0.62f to +0.02f,
                -0.78f to -0.32f,
                -0.56f to -0.28f,
                -0.62f to -0.50f,
                -0.30f to -0.32f,
                -0.36f to -0.72f,
                -0.18f to -0.62f,
            )
        // Each unit point is scaled by r and moved to (x, y). Because y grows downward, the -1 tip
        // is the top: with x = 10, y = 7.2 and r = 3.4 it lands at (10, 3.8).
        shape(color, *unit.map { (px, py) -> (x + px * r) to (y + py * r) }.toTypedArray())
    }

    /**
     * Three equal horizontal stripes, each 14/3 (about 4.67) units high, returned as a lambda.
     * Callers can store it in the map or invoke it with (this) as a base layer.
     */
    private fun stripes(
        top: Color,
        middle: Color,
        bottom: Color,
    ): DrawScope.() -> Unit = {
        box(0f, 0f, 20f, 14f / 3, top)
        box(0f, 14f / 3, 20f, 14f / 3, middle)
        box(0f, 28f / 3, 20f, 14f / 3, bottom)
    }

    /**
     * Three equal vertical bands, each 20/3 (about 6.67) units wide, covering the full 14-unit
     * height.
     */
    private fun bands(
        left: Color,
        middle: Color,
        right: Color,
    ): DrawScope.() -> Unit = {
        box(0f, 0f, 20f / 3, 14f, left)
        box(20f / 3, 0f, 20f / 3, 14f, middle)
        box(40f / 3, 0f, 20f / 3, 14f, right)
    }

    /** Nordic cross; [inner] adds the narrower inner cross of the Norwegian flag. */
    private fun nordic(
        field: Color,
        cross: Color,
        inner: Color? = null,
    ): DrawScope.() -> Unit = {
        box(0f, 0f, 20f, 14f, field)
        box(5.2f, 0f, 3.2f, 14f, cross)
        box(0f, 5.4f, 20f, 3.2f, cross)
        if (inner != null) {
            // The inner cross is centred in the outer one: 5.2 + (3.2 - 1.8)/2 = 5.9, and likewise
            // 5.4 + 0.7 = 6.1 for the horizontal arm.
            box(5.9f, 0f, 1.8f, 14f, inner)
            box(0f, 6.1f, 20f, 1.8f, inner)
        }
    }

    /** The Union Jack: blue field, red-on-white saltire and the
     *  straight red-on-white cross.  [x]/[y]/[w]/[h] choose the field,
     *  so one routine draws the whole flag and the cantons. */
    private fun DrawScope.unionJack(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
    ) {
        // Every stripe width derives from h, so the cantons (w 10, h 7) get proportionally thinner
        // stripes than the full flag (w 20, h 14).
        val k = size.width / 20f
        val blue = Color(0xFF012169)
        val red = Color(0xFFC8102E)
        box(x, y, w, h, blue)
        // Diagonal saltire clipped to the field so it cannot leak into
        // the surrounding flag.
        clipRectUnits(x, y, w, h) {
            // For the full flag the white diagonal is 2.8 units thick and the red one 1.12. They
            // run corner to corner of the field. The thick stroke's square ends stick out past
            // those corners, which the clip trims.
            val wide = h * 0.20f
            drawLine(white, Offset(x * k, y * k), Offset((x + w) * k, (y + h) * k), wide * k)
            drawLine(white, Offset(x * k, (y + h) * k), Offset((x + w) * k, y * k), wide * k)
            val narrow = wide * 0.4f
            drawLine(red, Offset(x * k, y * k), Offset((x + w) * k, (y + h) * k), narrow * k)
            drawLine(red, Offset(x * k, (y + h) * k), Offset((x + w) * k, y * k), narrow * k)
        }
        // Straight cross: white band, then the red core.
        box(x + w / 2 - h / 6, y, h / 3, h, white)
        // The white bands are h/3 thick and centred on the field's middle lines, painted after the
        // saltire so they cover its crossing.
        box(x, y + h / 3, w, h / 3, white)
        // The red core is h/5 thick, centred the same way: for a 10 by 7 canton the vertical one
        // starts at x 4.3 and is 1.4 wide.
        box(x + w / 2 - h / 10, y, h / 5, h, red)
        box(x, y + h / 2 - h / 10, w, h / 5, red)
    }

    private fun DrawScope.clipRectUnits(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        block: DrawScope.() -> Unit,
    ) {
        val k = size.width / 20f
        // save before clipRect and restore after block limit the clip to block; without the
        // restore every later shape would be clipped to this rectangle.
        drawContext.canvas.save()
        drawContext.canvas.clipRect(x * k, y * k, (x + w) * k, (y + h) * k)
        block()
        drawContext.canvas.restore()
    }

    /**
     * stripes and nordic receive white and black as arguments while drawings is being initialised,
     * so these properties must stay declared above drawings; placed below, they would still be
     * uninitialised when read.
     */
    private val white = Color.White
    private val black = Color.Black

    /**
     * Each value paints one whole picture. mapOf keeps insertion order, so drawn iterates codes in
     * the order written here, and a repeated key would keep only the later lambda.
     */
    private val drawings: Map<String, DrawScope.() -> Unit> =
        mapOf(
            "US" to {
                box(0f, 0f, 20f, 14f, white)
                // Seven stripes at a 2.154 pitch: the last starts at 6 × 2.154 = 12.924 and ends
                // at 14.004, reaching the bottom edge.
                repeat(7) { box(0f, it * 2.154f, 20f, 1.08f, Color(0xFFB22234)) }
                // Painted after the stripes, so it covers their left ends.
                box(0f, 0f, 8.6f, 7.54f, Color(0xFF3C3B6E))
            },
            "GB" to { unionJack(0f, 0f, 20f, 14f) },
            "DE" to stripes(Color(0xFF000000), Color(0xFFDD0000), Color(0xFFFFCE00)),
            "JP" to {
                box(0f, 0f, 20f, 14f, white)
                // Centred on the grid's middle, (10, 7).
                dot(10f, 7f, 4.2f, Color(0xFFBC002D))
            },
            "SG" to {
                box(0f, 0f, 20f, 7f, Color(0xFFEF3340))
                box(0f, 7f, 20f, 7f, white)
                // Crescent: white disc minus offset red disc.
                dot(5.2f, 3.5f, 2.5f, white)
                // The red disc sits 1 unit right of the white one and is 0.2 smaller, so only a
                // crescent of white is left on the left side.
                dot(6.2f, 3.5f, 2.3f, Color(0xFFEF3340))
                // Star centres lie on a circle of radius 1.25 around (7.4, 3.6), first at the top:
                // it = 0 puts it at (7.4, 2.35).
                repeat(5) {
                    val a = -PI / 2 + it * 2 * PI / 5
                    star(7.4f + 1.25f * cos(a).toFloat(), 3.6f + 1.25f * sin(a).toFloat(), 0.45f, white)
                }
            },
            "HK" to {
                box(0f, 0f, 20f, 14f, Color(0xFFDE2910))
                // Petal centres lie 2.1 from the middle. Each is turned by its angle plus 20°, so
                // the first, at -90°, is turned -70°.
                repeat(5) {
                    val a = -PI / 2 + it * 2 * PI / 5
                    petal(10f + 2.1f * cos(a).toFloat(), 7f + 2.1f * sin(a).toFloat(), 2.2f, 1.2f, 20f + (a * 180 / PI).toFloat(), white)
                }
            },
            "KR" to {
                // Taegeuk: red upper half, blue lower half.
                box(0f, 0f, 20f, 14f, white)
                half(10f, 7f, 3.5f, top = true, Color(0xFFCD2E3A))
                half(10f, 7f, 3.5f, top = false, Color(0xFF0047A0))
                // Each small disc has half the big radius and sits halfway out along the diameter.
                // Drawn over the halves, they bend the straight divide into an S.
                dot(8.25f, 7f, 1.75f, Color(0xFFCD2E3A))
                dot(11.75f, 7f, 1.75f, Color(0xFF0047A0))
                val bars =
                    listOf(
                        Triple(3.6f, 2.6f, 33f),
                        Triple(16.4f, 11.4f, 33f),
                        Triple(16.4f, 2.6f, -33f),
                        Triple(3.6f, 11.4f, -33f),
                    )
                // Each corner group draws three bars at shifts -0.7, 0 and 0.7 along the normal,
                // so they stay parallel at 0.7 spacing, tilted by ±33°.
                for ((bx, by, a) in bars) repeat(3) { bar(bx, by, 2.6f, 0.38f, (it - 1) * 0.7f, a, black) }
            },
            "NL" to stripes(Color(0xFFAE1C28), white, Color(0xFF21468B)),
            "FR" to bands(Color(0xFF002395), white, Color(0xFFED2939)),
            "CA" to {
                box(0f, 0f, 20f, 14f, white)
                // Two 5-wide side panels leave a 10-wide white centre, where the leaf sits.
                box(0f, 0f, 5f, 14f, Color(0xFFD52B1E))
                box(15f, 0f, 5f, 14f, Color(0xFFD52B1E))
                leaf(10f, 7.2f, 3.4f, Color(0xFFD52B1E))
            },
            // Union Jack canton, seven-point Commonwealth star and the
            // Southern Cross.
            "AU" to {
                box(0f, 0f, 20f, 14f, Color(0xFF012169))
                // The same unionJack routine drawn into the top-left quarter, 10 by 7.
                unionJack(0f, 0f, 10f, 7f)
                star(5f, 10.5f, 1.6f, white, points = 7)
                star(15f, 3f, 0.8f, white, points = 7)
                star(12.6f, 6.4f, 0.8f, white, points = 7)
                star(17.4f, 5.6f, 0.8f, white, points = 7)
                star(15f, 11.6f, 0.9f, white, points = 7)
                star(16.2f, 7.6f, 0.45f, white, points = 7)
            },
            "RU" to stripes(white, Color(0xFF0039A6), Color(0xFFD52B1E)),
            "IN" to {
                // stripes(...) only returns a lambda; (this) runs it on the current scope so the
                // wheel can be painted over it. AE, MX, AR and EG use the same pattern.
                stripes(Color(0xFFFF9933), white, Color(0xFF138808))(this)
                // Ashoka wheel as a ring with a hub.
                ring(10f, 7f, 1.75f, 0.35f, Color(0xFF000080))
                // Small hub disc at the ring's centre.
                dot(10f, 7f, 0.4f, Color(0xFF000080))
            },
            "BR" to {
                box(0f, 0f, 20f, 14f, Color(0xFF009C3B))
                // Diamond vertices run top, right, bottom, left, 1.4 to 1.6 units in from each
                // edge.
                shape(Color(0xFFFFDF00), 10f to 1.4f, 18.4f to 7f, 10f to 12.6f, 1.6f to 7f)
                dot(10f, 7f, 3f, Color(0xFF002776))
                // A -12° turn makes the bar rise to the right on screen, since uy is negative and
                // the right end gets the smaller y.
                bar(10f, 6.9f, 6f, 0.5f, 0f, -12f, white)
            },
            "TR" to {
                box(0f, 0f, 20f, 14f, Color(0xFFE30A17))
                dot(7.5f, 7f, 3.5f, white)
                // Same crescent method as SG: a red disc 0.9 to the right cuts the white one.
                dot(8.4f, 7f, 2.8f, Color(0xFFE30A17))
                star(11.6f, 7f, 1.4f, white, rotate = -18f)
            },
            "AE" to {
                stripes(Color(0xFF00732F), white, black)(this)
                // Painted after the stripes, so it covers their left 5 units.
                box(0f, 0f, 5f, 14f, Color(0xFFFF0000))
            },
            "CH" to {
                box(0f, 0f, 20f, 14f, Color(0xFFDA291C))
                // Both arms are 3 wide and 8.8 long, centred on (10, 7): 8.5 + 1.5 = 10 and 2.6 +
                // 4.4 = 7.
                box(8.5f, 2.6f, 3f, 8.8f, white)
                box(5.6f, 5.5f, 8.8f, 3f, white)
            },
            "SE" to nordic(Color(0xFF006AA7), Color(0xFFFECC00)),
            "IT" to bands(Color(0xFF009246), white, Color(0xFFCE2B37)),
            "ES" to {
                box(0f, 0f, 20f, 14f, Color(0xFFAA151B))
                // The middle band runs from 3.5 to 10.5, half the height.
                box(0f, 3.5f, 20f, 7f, Color(0xFFF1BF00))
                box(4.6f, 5.6f, 2.4f, 2.8f, Color(0xFFAA151B))
            },
            "PL" to {
                box(0f, 0f, 20f, 7f, white)
                box(0f, 7f, 20f, 7f, Color(0xFFDC143C))
            },
            "FI" to nordic(white, Color(0xFF002F6C)),
            "NO" to nordic(Color(0xFFBA0C2F), white, Color(0xFF00205B)),
            "IE" to bands(Color(0xFF169B62), white, Color(0xFFFF883E)),
            "AT" to stripes(Color(0xFFED2939), white, Color(0xFFED2939)),
            "BE" to bands(black, Color(0xFFFDDA24), Color(0xFFEF3340)),
            "DK" to nordic(Color(0xFFC8102E), white),
            "PT" to {
                box(0f, 0f, 8f, 14f, Color(0xFF006600))
                box(8f, 0f, 12f, 14f, Color(0xFFFF0000))
                // Armillary sphere on the border, with the shield over it.
                ring(8f, 7f, 2.6f, 0.6f, Color(0xFFFFE900))
                // The shield boxes come after the ring and cover its centre; the white box is
                // inset 0.4 on every side.
                box(6.9f, 5.4f, 2.2f, 3.2f, Color(0xFFFF0000))
                box(7.3f, 5.8f, 1.4f, 2.4f, white)
            },
            "CZ" to {
                box(0f, 0f, 20f, 7f, white)
                box(0f, 7f, 20f, 7f, Color(0xFFD7141A))
                // A triangle from both hoist corners to the centre (10, 7), painted over the two
                // halves.
                shape(Color(0xFF11457E), 0f to 0f, 10f to 7f, 0f to 14f)
            },
            "UA" to {
                box(0f, 0f, 20f, 7f, Color(0xFF0057B7))
                box(0f, 7f, 20f, 7f, Color(0xFFFFD700))
            },
            "IL" to {
                box(0f, 0f, 20f, 14f, white)
                box(0f, 1.4f, 20f, 2.1f, Color(0xFF0038B8))
                box(0f, 10.5f, 20f, 2.1f, Color(0xFF0038B8))
                // The star of David, two interleaved triangles.
                outline(Color(0xFF0038B8), 0.45f, 10f to 4.7f, 12.2f to 8.5f, 7.8f to 8.5f)
                // Apex down at 9.3 with its base at 5.5, against the first triangle's apex up at
                // 4.7 and base at 8.5; together the two outlines interleave into a six-pointed
                // figure.
                outline(Color(0xFF0038B8), 0.45f, 10f to 9.3f, 7.8f to 5.5f, 12.2f to 5.5f)
            },
            // Y-shaped green band with a white border, and a yellow-edged
            // black triangle at the hoist.
            "ZA" to {
                // Layers go from widest to narrowest: halves, white Y, green Y, yellow and black
                // triangles. Each later shape is smaller, so the earlier one shows as its border.
                // The white arm spans 5.2 to 8.8 and the green one 6.1 to 7.9.
                box(0f, 0f, 20f, 7f, Color(0xFFE03C31))
                box(0f, 7f, 20f, 7f, Color(0xFF001489))
                shape(
                    white,
                    0f to 0f,
                    3f to 0f,
                    9.6f to 5.2f,
                    20f to 5.2f,
                    20f to 8.8f,
                    9.6f to 8.8f,
                    3f to 14f,
                    0f to 14f,
                )
                shape(
                    Color(0xFF007749),
                    0f to 1.2f,
                    1.6f to 1.2f,
                    8.8f to 6.1f,
                    20f to 6.1f,
                    20f to 7.9f,
                    8.8f to 7.9f,
                    1.6f to 12.8f,
                    0f to 12.8f,
                )
                shape(Color(0xFFFFB81C), 0f to 2.6f, 6.1f to 7f, 0f to 11.4f)
                shape(black, 0f to 3.6f, 4.7f to 7f, 0f to 10.4f)
            },
            "MX" to {
                bands(Color(0xFF006847), white, Color(0xFFCE1126))(this)
                // The dot comes first, then a green ring centred 0.3 lower and slightly larger
                // around it.
                dot(10f, 7f, 1.5f, Color(0xFF8C6239))
                ring(10f, 7.3f, 1.9f, 0.35f, Color(0xFF3A7D44))
            },
            "AR" to {
                stripes(Color(0xFF74ACDF), white, Color(0xFF74ACDF))(this)
                dot(10f, 7f, 1.3f, Color(0xFFF6B40E))
            },
            "CL" to {
                box(0f, 0f, 20f, 7f, white)
                box(0f, 7f, 20f, 7f, Color(0xFFD52B1E))
                box(0f, 0f, 7f, 7f, Color(0xFF0039A6))
                star(3.5f, 3.5f, 1.8f, white)
            },
            "TH" to {
                box(0f, 0f, 20f, 14f, Color(0xFFA51931))
                // The white box spans 2.33 to 11.67 and the blue one 4.67 to 9.33 over it, leaving
                // red, white, blue, white, red.
                box(0f, 14f / 6, 20f, 28f / 3, white)
                box(0f, 14f / 3, 20f, 14f / 3, Color(0xFF2D2A4A))
            },
            "VN" to {
                box(0f, 0f, 20f, 14f, Color(0xFFDA251D))
                star(10f, 7.3f, 4.2f, Color(0xFFFFFF00))
            },
            // Stripes, canton with crescent + 14-point star.
            "MY" to {
                // Fourteen 1-unit rows from y 0 to 14: even rows red, odd rows white.
                repeat(14) { box(0f, it.toFloat(), 20f, 1f, if (it % 2 == 0) Color(0xFFCC0001) else white) }
                // The canton covers the top eight rows over the left half.
                box(0f, 0f, 10f, 8f, Color(0xFF010066))
                dot(4.2f, 4f, 2.8f, Color(0xFFFFCC00))
                dot(5f, 4f, 2.4f, Color(0xFF010066))
                // Fourteen points with a fatter 0.55 inner ratio so the thin rays stay visible at
                // this size.
                star(7.6f, 4f, 1.6f, Color(0xFFFFCC00), points = 14, inner = 0.55f)
            },
            "PH" to {
                // Sun as an eight-point star, a small star in each corner
                // of the triangle.
                box(0f, 0f, 20f, 7f, Color(0xFF0038A8))
                box(0f, 7f, 20f, 7f, Color(0xFFCE1126))
                // The triangle's apex at x 12.1 reaches the middle line.
                shape(white, 0f to 0f, 12.1f to 7f, 0f to 14f)
                star(3.9f, 7f, 1.9f, Color(0xFFFCD116), points = 8, inner = 0.45f)
                // The three small stars sit inside the three corners of the triangle.
                listOf(1.2f to 1.6f, 1.2f to 12.4f, 10.3f to 7f).forEach { (sx, sy) ->
                    star(sx, sy, 0.65f, Color(0xFFFCD116))
                }
            },
            "ID" to {
                box(0f, 0f, 20f, 7f, Color(0xFFFF0000))
                box(0f, 7f, 20f, 7f, white)
            },
            // Union Jack canton, white-fimbriated red stars.
            "NZ" to {
                box(0f, 0f, 20f, 14f, Color(0xFF00247D))
                unionJack(0f, 0f, 10f, 7f)
                // Each entry is centre x, centre y and radius of one star.
                listOf(Triple(15.4f, 3.2f, 0.9f), Triple(13f, 6.6f, 0.8f), Triple(17.6f, 6f, 0.8f), Triple(15.4f, 11.2f, 0.95f))
                    .forEach { (sx, sy, r) ->
                        star(sx, sy, r + 0.35f, white)
                        // A white star 0.35 larger is drawn first, so the red one leaves a white
                        // edge around it.
                        star(sx, sy, r, Color(0xFFCC142B))
                    }
            },
            "MO" to {
                box(0f, 0f, 20f, 14f, Color(0xFF00785E))
                // Lotus petals over a bridge, an arc of stars above.
                petal(10f, 7.2f, 1.2f, 2.4f, 0f, white)
                // The side petals are smaller and tilted ±40°, leaning away from the centre one.
                petal(8.5f, 7.6f, 1f, 2f, -40f, white)
                petal(11.5f, 7.6f, 1f, 2f, 40f, white)
                box(7.6f, 9.6f, 4.8f, 0.45f, white)
                box(8.2f, 10.4f, 3.6f, 0.4f, white)
                // Angles run 210°, 240°, 270°, 300° and 330°, along the upper half of an ellipse
                // 4.2 wide and 3.4 tall in radius. it = 2 lands straight above at (10, 3.2) and is
                // the larger star.
                repeat(5) {
                    val a = PI + PI * (it + 1) / 6
                    star(10f + 4.2f * cos(a).toFloat(), 6.6f + 3.4f * sin(a).toFloat(), if (it == 2) 0.8f else 0.5f, Color(0xFFFBD116))
                }
            },
            "LU" to stripes(Color(0xFFED2939), white, Color(0xFF00A1DE)),
            "RO" to bands(Color(0xFF002B7F), Color(0xFFFCD116), Color(0xFFCE1126)),
            "HU" to stripes(Color(0xFFCE2939), white, Color(0xFF477050)),
            "BG" to stripes(white, Color(0xFF00966E), Color(0xFFD62612)),
            "KZ" to {
                box(0f, 0f, 20f, 14f, Color(0xFF00AFCA))
                box(1.2f, 0f, 0.9f, 14f, Color(0xFFFEC50C))
                dot(10.5f, 5.8f, 2.2f, Color(0xFFFEC50C))
                // rotate 0 and shift 0 make a plain horizontal bar under the disc.
                bar(10.5f, 9.8f, 6.4f, 0.7f, 0f, 0f, Color(0xFFFEC50C))
            },
            "SA" to {
                box(0f, 0f, 20f, 14f, Color(0xFF006C35))
                // Script as short upright strokes on a baseline.
                repeat(7) { bar(5.4f + it * 1.55f, 5.6f, 0.5f, 2.4f, 0f, 0f, white) }
                // Baseline drawn across the bottoms of the upright strokes.
                box(5f, 6.6f, 10f, 0.5f, white)
                // Sword: blade and hilt.
                bar(10f, 9.6f, 8.4f, 0.5f, 0f, 0f, white)
                // A small upright box at the left end of the blade.
                box(5.4f, 9.1f, 0.5f, 1f, white)
            },
            "EG" to {
                stripes(Color(0xFFCE1126), white, black)(this)
                dot(10f, 7f, 1.1f, Color(0xFFC09300))
            },
            "NG" to bands(Color(0xFF008751), white, Color(0xFF008751)),
            "CN" to {
                // One large star and four small ones, each small star given its own tilt.
                box(0f, 0f, 20f, 14f, Color(0xFFDE2910))
                val gold = Color(0xFFFFDE00)
                star(3.4f, 3.5f, 2.1f, gold)
                star(6.8f, 1.4f, 0.7f, gold, rotate = 23f)
                star(8.1f, 2.8f, 0.7f, gold, rotate = 46f)
                star(8.1f, 4.6f, 0.7f, gold, rotate = 70f)
                star(6.8f, 5.9f, 0.7f, gold, rotate = 21f)
            },
        )

    /** The picture for a country code, or null when none is drawn. */
    internal fun draw(code: String): (DrawScope.() -> Unit)? = drawings[code]

    /** The country codes that have a picture. */
    internal val drawn: Set<String>
        get() = drawings.keys
}
