package cc.selnobex.kone.ink

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathDirection
import org.jetbrains.skia.Rect

/**
 * Ink-wash silhouettes of American landmarks: the Statue of Liberty, the
 * Golden Gate, the Empire State, a city skyline, the Capitol, Mount Rushmore
 * and Niagara Falls.
 */
object InkLandmarks {

    /** Draws one placed landmark. */
    fun draw(canvas: Canvas, placed: Placed, w: Float, h: Float, palette: InkPainter.Palette) {
        when (placed.landmark) {
            Landmark.Liberty -> liberty(canvas, placed, w, h, palette)
            Landmark.GoldenGate -> goldenGate(canvas, placed, w, h, palette)
            Landmark.EmpireState -> empireState(canvas, placed, w, h, palette)
            Landmark.Skyline -> skyline(canvas, placed, w, h, palette)
            Landmark.Capitol -> capitol(canvas, placed, w, h, palette)
            Landmark.Rushmore -> rushmore(canvas, placed, w, h, palette)
            Landmark.Niagara -> niagara(canvas, placed, w, h, palette)
        }
    }

    // --- helpers -------------------------------------------------------

    private fun ovalPath(left: Float, top: Float, right: Float, bottom: Float): Path =
        path { addOval(Rect.makeLTRB(left, top, right, bottom), PathDirection.CLOCKWISE, 0) }

    private fun rectPath(left: Float, top: Float, right: Float, bottom: Float): Path =
        path { addRect(Rect.makeLTRB(left, top, right, bottom), PathDirection.CLOCKWISE, 0) }

    /** The blur scale that the kind of placement implies: far or near. */
    private fun blurFor(placed: Placed, w: Float): Float =
        if (placed.far) w * 0.0018f else w * 0.0008f

    /** A thin ink stroke for silhouette detail. */
    private fun line(width: Float, color: Int): Paint = paint {
        stroke(width)
        this.color = color
        // Blur of half the stroke width, at least 0.4 px.
        maskFilter = blur(max(0.4f, width * 0.5f))
    }

    // --- the statue ------------------------------------------------------

    /**
     * Liberty: a robed figure with the torch raised, standing on a stepped
     * stone pedestal.
     */
    private fun liberty(
        canvas: Canvas,
        placed: Placed,
        w: Float,
        h: Float,
        palette: InkPainter.Palette,
    ) {
        // 93 units from the foot to the flame tip, so the flame reaches the placement's full
        // height.
        val f = Frame(placed, w, h, unitsTall = 93f)
        val blur = blurFor(placed, w)
        // The top of the pedestal and the foot of the robe.
        val base = 47.2f

        // The pedestal: a wide footing, a stepped base and the tapering column.
        val fort = union(
            f.poly(-24f, 0f, 24f, 0f, 22.5f, 5f, 19f, 6f, 19f, 7f, -19f, 7f, -19f, 6f, -22.5f, 5f),
            f.poly(
                -14f, 6.8f, 14f, 6.8f, 14f, 9.2f, 12.6f, 9.2f, 12.6f, 13.4f, 11.6f, 13.4f,
                11f, 20.2f, -11f, 20.2f, -11.6f, 13.4f, -12.6f, 13.4f, -12.6f, 9.2f, -14f, 9.2f,
            ),
            f.poly(
                -10f, 20f, 10f, 20f, 10f, 22.4f, 9f, 23f, 8.4f, 37f, 8.8f, 37.4f,
                8.8f, 40.2f, 9.6f, 41f, 9.6f, 42.2f, 7.6f, 42.6f, 7.6f, 46.3f, 8f, 46.7f,
                8f, base, -8f, base, -8f, 46.7f, -7.6f, 46.3f, -7.6f, 42.6f, -9.6f, 42.2f,
                -9.6f, 41f, -8.8f, 40.2f, -8.8f, 37.4f, -8.4f, 37f, -9f, 23f, -10f, 22.4f,
            ),
        )
        InkPainter.inkShape(canvas, fort, f.y(base), f.foot, placed.ink * 0.62f, palette, placed.far, blur, w * 0.0009f, fadeTo = 0.22f)
        canvas.save()
        // The clip keeps the course lines and the band inside the stone.
        canvas.clip(fort)
        InkPainter.sideLight(canvas, f.x(-12f), f.x(12f), f.y(base), f.foot, placed.ink, palette)
        // Light course lines across the stone.
        val course = line(w * 0.001f, palette.paper(0.36f))
        for (joint in floatArrayOf(9.2f, 13.4f, 22.4f, 37.2f, 40.4f, 42.4f, 46.5f)) {
            canvas.drawLine(f.x(-14f), f.y(joint), f.x(14f), f.y(joint), course)
        }
        // A dark band across the column, crossed by light verticals.
        canvas.drawRect(f.x(-7.4f), f.y(40f), f.x(7.4f), f.y(37.7f), paint { color = palette.ink(placed.ink * 0.45f) })
        val joins = line(w * 0.0014f, palette.paper(0.42f))
        for (i in -3..3) canvas.drawLine(f.x(i * 2.1f), f.y(39.8f), f.x(i * 2.1f), f.y(37.9f), joins)
        canvas.restore()

        // The figure: robe with the raised arm, the other arm, head, crown and torch.
        val robe = union(
            f.poly(
                -5.4f, base, -5.0f, 55f, -4.6f, 62f, -4.9f, 68f, -5.4f, 72f, -5.7f, 74.5f,
                -5.9f, 78f, -5.6f, 82f, -5.2f, 85.4f, -5.5f, 86f, -5.4f, 87.3f, -3.9f, 87.3f,
                -3.8f, 86f, -4.0f, 85.4f, -3.6f, 82f, -3.2f, 78f, -2.9f, 75.6f, -1.4f, 76.2f,
                1.4f, 76.2f, 3.6f, 75.6f, 4.6f, 74.6f, 5.1f, 72f, 5.6f, 67f, 5.4f, 64f,
                5.0f, 60f, 5.1f, 54f, 5.4f, base,
            ),
            f.poly(5.3f, 61.4f, 7.1f, 62.2f, 6.1f, 69.6f, 4.6f, 69f),
            f.oval(-2.5f, 76.3f, 2.1f, 82.1f),
            crown(f, -0.2f, 80.4f),
            f.poly(-4.95f, 87.2f, -4.25f, 87.2f, -4.3f, 88.7f, -4.9f, 88.7f),
            f.poly(-5.9f, 88.6f, -3.3f, 88.6f, -3.5f, 89.5f, -5.7f, 89.5f),
        )
        InkPainter.inkShape(canvas, robe, f.y(93f), f.y(base), placed.ink, palette, placed.far, blur, w * 0.0011f, fadeTo = 0.8f)
        canvas.save()
        canvas.clip(robe)
        InkPainter.sideLight(canvas, f.x(-6f), f.x(7.2f), f.y(93f), f.y(base), placed.ink, palette)
        // Folds in the skirt.
        val fold = line(w * 0.0012f, palette.paper(0.30f))
        // Folds run from 66 down to just below the pedestal top; the clip trims the overshoot.
        for (sway in floatArrayOf(-3.6f, -2.2f, -0.8f, 0.6f, 2.0f, 3.4f)) {
            canvas.drawPath(path {
                moveTo(f.x(sway * 0.8f), f.y(66f))
                quadTo(f.x(sway * 0.95f), f.y(57f), f.x(sway), f.y(base + 0.5f))
            }, fold)
        }
        // A diagonal fold across the robe.
        canvas.drawPath(path {
            moveTo(f.x(4.2f), f.y(74.5f))
            quadTo(f.x(0.5f), f.y(67f), f.x(-4.8f), f.y(61f))
        }, line(w * 0.0016f, palette.paper(0.34f)))
        canvas.restore()

        // The flame is drawn after the restore, so it is not clipped to the robe.
        val flame = path {
            moveTo(f.x(-5.4f), f.y(89.5f))
            cubicTo(f.x(-6.0f), f.y(90.8f), f.x(-5.0f), f.y(91.9f), f.x(-4.55f), f.y(93f))
            cubicTo(f.x(-4.3f), f.y(91.9f), f.x(-3.3f), f.y(90.8f), f.x(-3.8f), f.y(89.5f))
            closePath()
        }
        // A glow around the flame, then the flame and its outline.
        val glowX = f.x(-4.6f)
        val glowY = f.y(91f)
        val glow = f.unit * 7f
        canvas.drawCircle(glowX, glowY, glow, paint {
            shader = radial(glowX, glowY, glow, palette.bright(0.55f), palette.bright(0f))
        })
        canvas.drawPath(flame, paint { color = palette.bright(0.96f) })
        canvas.drawPath(flame, line(w * 0.0011f, palette.ink(placed.ink * 0.9f)))
    }

    /** Seven crown rays fanned from 18° to 162° around the head. */
    private fun crown(f: Frame, cx: Float, cy: Float): Path = union((0 until 7).map { ray ->
        val angle = Math.toRadians(18.0 + ray * 24.0)
        // Angles 18° to 162° in steps of 24°. Frame y points up, so every ray fans upwards.
        val dx = cos(angle).toFloat()
        val dy = sin(angle).toFloat()
        // Each ray is a triangle with its 1.1-unit base at radius 2.2 and its tip at radius 5.8.
        f.poly(
            cx + dx * 2.2f - dy * 0.55f, cy + dy * 2.2f + dx * 0.55f,
            cx + dx * 5.8f, cy + dy * 5.8f,
            cx + dx * 2.2f + dy * 0.55f, cy + dy * 2.2f - dx * 0.55f,
        )
    })

    // --- bridges ---------------------------------------------------------

    /**
     * The Golden Gate: two towers, two main cables with their hangers, and the
     * deck, drawn through a perspective projection of the bridge's geometry
     * (x along the span, y across the deck, z up), with fog behind and in front.
     */
    private fun goldenGate(
        canvas: Canvas,
        placed: Placed,
        w: Float,
        h: Float,
        palette: InkPainter.Palette,
    ) {
        val v = BridgeView(placed, w, h)
        val ink = placed.ink

        // Fog behind the bridge first, the fog in front of it last.
        fog(canvas, v, palette, behindDeck = true)

        // Back to front: the far tower, the near tower's far leg, the far cable,
        // the deck, the near cable and finally the near tower's near leg.
        tower(canvas, v, 1280f, listOf(16f, -16f), ink * 0.66f, palette, strutted = true)
        // Drawing order is the only depth sorting. The eye sits at y = -220, so the y = -16 side
        // is nearer. The leg at 16 goes in now, and the leg at -16 comes last so it covers the
        // cable and deck.
        tower(canvas, v, 0f, listOf(16f), ink, palette, strutted = true)
        hangers(canvas, v, 16f, ink * 0.3f, palette, w)
        cable(canvas, v, 16f, ink * 0.72f, palette)
        deck(canvas, v, ink, palette, w)
        hangers(canvas, v, -16f, ink * 0.42f, palette, w)
        cable(canvas, v, -16f, ink * 0.92f, palette)
        tower(canvas, v, 0f, listOf(-16f), ink, palette, strutted = false)

        // Drawn last so the front fog veils the deck and the towers.
        fog(canvas, v, palette, behindDeck = false)
    }

    /**
     * One tower at position [x] along the span: the front and side faces of each
     * leg tier by tier, optionally with the cross struts between the legs.
     */
    private fun tower(
        canvas: Canvas,
        v: BridgeView,
        x: Float,
        legs: List<Float>,
        ink: Float,
        palette: InkPainter.Palette,
        strutted: Boolean,
    ) {
        val fronts = ArrayList<Path>()
        val sides = ArrayList<Path>()
        for (leg in legs) {
            // Each FloatArray destructures as (z0, z1, hy, hx). hy is the half-width across the
            // deck and hx the half-depth along the span.
            for ((z0, z1, hy, hx) in Bridge.TIERS) {
                // The face towards the viewer and the side face.
                fronts += v.face(x - hx, leg - hy, z0, x - hx, leg + hy, z0, x - hx, leg + hy, z1, x - hx, leg - hy, z1)
                // The front face sits at x - hx and the side face at leg - hy. These are the faces
                // towards the eye, which lies at negative x and y.
                sides += v.face(x - hx, leg - hy, z0, x + hx, leg - hy, z0, x + hx, leg - hy, z1, x - hx, leg - hy, z1)
            }
        }
        if (strutted) {
            // Cross struts between the legs.
            val inner = 12f
            // Struts run across from y = -12 to 12, between the legs at ±16, on the plane x - 4.
            // Each one is 2 * spread tall.
            for ((z, spread) in Bridge.STRUTS) {
                fronts += v.face(
                    x - 4f, -inner, z - spread, x - 4f, inner, z - spread,
                    x - 4f, inner, z + spread, x - 4f, -inner, z + spread,
                )
            }
        }

        val front = union(fronts)
        val side = union(sides)
        val top = v.at(x, 0f, Bridge.TOP).y
        val deck = v.at(x, 0f, Bridge.DECK).y
        val foot = v.at(x, 0f, 6f).y

        // Solid from the head down to the deck, fading out below it. The deck
        // line as a fraction of the gradient, so the fade starts there.
        val low = (deck - top) / (foot - top)
        // The gradient stops must ascend. At a fixed (x, y), screen y grows as z falls, so top <
        // deck < foot and 0 < low < (low + 1) / 2 < 1. Ink drops to half midway from the deck down
        // to z = 6.
        val fade = linear(
            0f, top, 0f, foot,
            intArrayOf(palette.ink(ink), palette.ink(ink * 0.9f), palette.ink(ink * 0.50f), palette.ink(0f)),
            floatArrayOf(0f, low, (low + 1f) / 2f, 1f),
        )
        // Edge blur is half a unit at this tower's depth, never under 0.4 px.
        val soft = max(0.4f, v.pixels(0.5f, x, 0f))
        canvas.drawPath(front, paint { shader = fade; maskFilter = blur(soft) })
        canvas.drawPath(side, paint { shader = fade; maskFilter = blur(soft) })
        // Grain over the front faces.
        InkPainter.grain(canvas, front, ink, palette, false, (x * 7f).toInt() + legs.size)

        // Extra shade on the side faces.
        canvas.drawPath(side, paint {
            shader = linear(0f, top, 0f, foot, palette.ink(ink * 0.45f), palette.ink(0f))
            maskFilter = blur(soft)
        })

        // Vertical flutes, only when the tower is drawn large enough.
        if (v.pixels(10f, x, 0f) > 14f) {
            // Flutes are drawn only when 10 units project to more than 14 px.
            val flute = paint {
                strokeWidth = max(0.6f, v.pixels(0.5f, x, 0f)); color = palette.paper(0.16f)
            }
            for (leg in legs) for (oy in floatArrayOf(-0.35f, 0.35f)) {
                // A flute runs from the second tier's face at deck height to the top tier's face
                // at z = 223, at ±0.35 of each tier's half-width.
                val (_, _, hy, hx) = Bridge.TIERS[1]
                val hi = Bridge.TIERS[4]
                val from = v.at(x - hx, leg + hy * oy, Bridge.DECK)
                val to = v.at(x - hi[3], leg + hi[2] * oy, 223f)
                canvas.drawLine(from.x, from.y, to.x, to.y, flute)
            }
        }
    }

    /** The roadway as a dark slab, with light verticals and a light top edge. */
    private fun deck(
        canvas: Canvas,
        v: BridgeView,
        ink: Float,
        palette: InkPainter.Palette,
        w: Float,
    ) {
        val side = -14f
        // Stations every 15 units from -330 to 1875, the last one not past 1883.
        val stations = generateSequence(-330f) { it + 15f }.takeWhile { it <= 1883f }.toList()

        val slab = path {
            stations.forEachIndexed { i, x ->
                val p = v.at(x, side, Bridge.DECK)
                if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
            }
            for (x in stations.reversed()) {
                val p = v.at(x, side, 59.4f)
                lineTo(p.x, p.y)
            }
            closePath()
        }
        canvas.drawPath(slab, paint { color = palette.ink(ink * 0.9f); maskFilter = blur(max(0.4f, w * 0.0007f)) })
        // Light verticals along the slab, skipped where they would crowd together.
        val under = paint { strokeWidth = max(0.6f, w * 0.0009f); color = palette.paper(0.30f) }
        var last = Float.NaN
        var x = -330f
        // Verticals every 7.6 units, from z 60.2 to 66.2, inside the slab's 59.4 to 67.
        while (x < 1623f) {
            val top = v.at(x, side, 66.2f)
            // A vertical is skipped when it would fall within 3.2 px of the last one drawn.
            if (last.isNaN() || abs(top.x - last) > 3.2f) {
                val low = v.at(x, side, 60.2f)
                canvas.drawLine(top.x, top.y, low.x, low.y, under)
                last = top.x
            }
            x += 7.6f
        }

        // A light line along the top edge.
        val rail = path {
            stations.forEachIndexed { i, x ->
                val p = v.at(x, side, 67.3f)
                if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
            }
        }
        canvas.drawPath(rail, line(max(0.6f, w * 0.001f), palette.paper(0.42f)))
    }

    /** One main cable on the given side, as a ribbon whose width follows the perspective. */
    private fun cable(
        canvas: Canvas,
        v: BridgeView,
        side: Float,
        ink: Float,
        palette: InkPainter.Palette,
    ) {
        // Sample the cable every 8 units along the bridge.
        val xs = generateSequence(-330f) { it + 8f }.takeWhile { it <= 1623f }.toList()
        // Samples run to 1623, which is SPAN + SIDE, the far end of the second side span in
        // cableZ.
        val top = xs.map { v.at(it, side, Bridge.cableZ(it)) }
        // The ribbon is never thinner than 0.7 px, even far along the span.
        val widths = xs.map { max(0.7f, v.pixels(1.5f, it, side)) }

        // Offset the polyline sideways by half the width on each side to make a ribbon.
        val left = ArrayList<Point>(top.size)
        val right = ArrayList<Point>(top.size)
        for (i in top.indices) {
            // The tangent comes from a central difference. The two end points fall back to a
            // one-sided step.
            val a = top[(i - 1).coerceAtLeast(0)]
            val b = top[(i + 1).coerceAtMost(top.lastIndex)]
            val dx = b.x - a.x
            val dy = b.y - a.y
            // The floor keeps the division finite when both neighbours project onto the same
            // pixel.
            val len = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1e-3f)
            // (nx, ny) is the tangent turned a quarter turn and scaled to half the ribbon width.
            val nx = -dy / len * widths[i] / 2f
            val ny = dx / len * widths[i] / 2f
            left += Point(top[i].x + nx, top[i].y + ny)
            right += Point(top[i].x - nx, top[i].y - ny)
        }
        val ribbon = path {
            moveTo(left[0].x, left[0].y)
            for (p in left.drop(1)) lineTo(p.x, p.y)
            for (p in right.asReversed()) lineTo(p.x, p.y)
            closePath()
        }
        canvas.drawPath(ribbon, paint { color = palette.ink(ink); maskFilter = blur(0.5f) })
    }

    /** The vertical hangers from the cables down to the deck. */
    private fun hangers(
        canvas: Canvas,
        v: BridgeView,
        side: Float,
        ink: Float,
        palette: InkPainter.Palette,
        w: Float,
    ) {
        val spacing = 15.24f // fifty feet

        val hanger = paint { strokeWidth = max(0.6f, w * 0.0009f) }
        var last = Float.NaN
        var x = -327.76f
        while (x < 1618f) {
            // None right at the towers.
            if (abs(x) > 10f && abs(x - 1280f) > 10f) {
                val cable = v.at(x, side, Bridge.cableZ(x))
                // Skip hangers that would crowd together on screen; fade them with depth.
                if (last.isNaN() || abs(cable.x - last) >= 2.6f) {
                    // A hanger is drawn only if its top moved at least 2.6 px on screen since the
                    // last one drawn.
                    val deck = v.at(x, side, Bridge.DECK)
                    // Ink scales as 650 / depth, held to 0.35..1. It is full at depth 650 or
                    // nearer, and half at depth 1300.
                    hanger.color = palette.ink(ink * (650f / v.depth(x, side)).coerceIn(0.35f, 1f))
                    canvas.drawLine(cable.x, cable.y, deck.x, deck.y, hanger)
                    last = cable.x
                }
            }
            x += spacing
        }
    }

    /**
     * Fog banks on the water, either behind the bridge or in front of it, kept
     * below the underside of the deck.
     */
    private fun fog(
        canvas: Canvas,
        v: BridgeView,
        palette: InkPainter.Palette,
        behindDeck: Boolean,
    ) {
        val deck = generateSequence(-330f) { it + 20f }.takeWhile { it <= 1883f }
            .map { v.at(it, -16f, 59.4f) }.toList()

        // Fixed seeds give the same banks on every call. Each bank depends on the order of the rng
        // draws, so an added draw shifts every later bank.
        val rng = Random(if (behindDeck) 1937 else 1938)
        val count = if (behindDeck) 24 else 28
        repeat(count) {
            val x = -250f + rng.nextFloat() * 2400f
            // Banks behind lie at y 40 to 740, beyond the far cable at 16. Banks in front lie at
            // -230 to -20, nearer than the near cable at -16.
            val y = if (behindDeck) 40f + rng.nextFloat() * 700f else -230f + rng.nextFloat() * 210f

            // Skip banks too close to the eye.
            if (v.depth(x, y) < 420f) return@repeat

            val height = 4f + rng.nextFloat() * 20f
            val pos = v.at(x, y, height)
            // Size in world units, projected to pixels.
            val size = v.pixels(150f + 170f * rng.nextFloat(), x, y)
            // The underside of the deck nearest on screen; only banks below it are drawn.
            val under = deck.minBy { abs(it.x - pos.x) }.let { runDeck ->
                runDeck.y + if (behindDeck) -6f else 2f
            }
            // Banks behind may rise up to 6 px above the deck's underside. Banks in front must sit
            // at least 2 px below it.
            if (pos.y <= under) return@repeat
            // Banks flatten as they near the deck. For example, 10 px below it with size 100 gives
            // 0.1, before the cap.
            val squash = ((pos.y - under) / size).coerceAtMost(if (behindDeck) 0.26f else 0.22f)

            if (!behindDeck) {
                // In front: a faint dark shadow, squashed, beneath the bank.
                val sheer = pos.y + size * squash * 0.45f
                canvas.save()
                // Squashes the shadow vertically about its own centre, so it stays under the bank.
                canvas.scaleAbout(1f, squash * 0.80f, pos.x, sheer)
                canvas.drawCircle(pos.x, sheer, size * 0.8f, paint {
                    shader = radial(pos.x, sheer, size * 0.8f, palette.ink(0.07f), palette.ink(0f))
                })
                canvas.restore()
            }

            InkPainter.mistBank(canvas, pos.x, pos.y, size, squash, palette, 0.96f)
        }
    }

    // --- the Empire State --------------------------------------------------

    /**
     * The Empire State: a broad base, the long shaft, stepped setbacks and the
     * spire, with light piers running up the shaft.
     */
    private fun empireState(
        canvas: Canvas,
        placed: Placed,
        w: Float,
        h: Float,
        palette: InkPainter.Palette,
    ) {
        // 4.4 units is the spire tip.
        val f = Frame(placed, w, h, unitsTall = 4.4f)

        // Consecutive tiers overlap slightly, so the union joins them without gaps.
        val shaft = union(
            f.poly(-0.46f, 0f, 0.46f, 0f, 0.46f, 0.3f, -0.46f, 0.3f),
            f.poly(-0.36f, 0.28f, 0.36f, 0.28f, 0.36f, 0.62f, -0.36f, 0.62f),
            f.poly(-0.25f, 0.6f, 0.25f, 0.6f, 0.25f, 3.05f, -0.25f, 3.05f),
            f.poly(-0.19f, 3.0f, 0.19f, 3.0f, 0.19f, 3.24f, -0.19f, 3.24f),
            f.poly(-0.13f, 3.2f, 0.13f, 3.2f, 0.13f, 3.4f, -0.13f, 3.4f),
            f.poly(-0.08f, 3.38f, 0.08f, 3.38f, 0.06f, 3.6f, -0.06f, 3.6f),
            f.poly(-0.032f, 3.56f, 0.032f, 3.56f, 0.022f, 4.02f, -0.022f, 4.02f),
            f.poly(-0.008f, 4.0f, 0.008f, 4.0f, 0.004f, 4.4f, -0.004f, 4.4f),
        )
        InkPainter.inkShape(canvas, shaft, f.y(4.4f), f.foot, placed.ink, palette, placed.far, w * 0.001f, 0f, false, 0.15f)
        // Light piers up the shaft.
        val rib = paint { strokeWidth = max(0.6f, w * 0.0007f); color = palette.paper(0.20f) }
        // Piers sit at up to ±0.17, inside the shaft's ±0.25, between heights 0.9 and 2.98.
        for (i in -2..2) {
            canvas.drawLine(f.x(i * 0.085f), f.y(2.98f), f.x(i * 0.085f), f.y(0.9f), rib)
        }
    }

    // --- the skyline ---------------------------------------------------------

    /**
     * A city skyline: two rows of random blocks, taller towards the middle of
     * the span, some topped with a setback, a gable or a mast. The back row is
     * lighter and softer.
     */
    private fun skyline(
        canvas: Canvas,
        placed: Placed,
        w: Float,
        h: Float,
        palette: InkPainter.Palette,
    ) {
        // The fixed seed makes the skyline the same every time. Reordering the draws changes every
        // block.
        val rng = Random(1931)
        val base = placed.base * h
        val span = w * 0.48f

        // Band 0 is drawn first and is the back row: 10% taller, shifted 0.02w right, at 0.55 ink
        // with 1.6× blur.
        repeat(2) { band ->
            val outline = ArrayList<Path>()
            val left = placed.x * w - span * 0.5f + (if (band == 0) w * 0.020f else 0f)
            var x = left
            while (x < left + span) {
                val bw = w * (0.009f + 0.018f * rng.nextFloat())
                // over is 1 where the block centre sits at placed.x and 0 at or past the
                // half-span, so profile runs from 0.3 to 1. A block at the edge reaches at most
                // 0.2 + 0.8 * 0.3 = 0.44 of the height.
                val over = 1f - abs((x + bw * 0.5f - placed.x * w) / (span * 0.5f)).coerceAtMost(1f)
                val profile = 0.30f + 0.70f * over
                val bh = placed.height * h * (if (band == 0) 1.10f else 1.0f) * (0.20f + 0.80f * rng.nextFloat() * profile)
                val top0 = base - bh
                // Blocks reach 1 px below the base and tops start 1 px into the block, so the
                // union leaves no hairline seams.
                outline += rectPath(x, top0, x + bw, base + 1f)
                // Half the blocks get a top: a setback, a gable or a mast.
                when (rng.nextInt(6)) {
                    0 -> outline += rectPath(x + bw * 0.22f, base - bh * 1.10f, x + bw * 0.78f, top0 + 1f)
                    1 -> outline += path {
                        moveTo(x + bw * 0.15f, top0 + 1f); lineTo(x + bw * 0.50f, base - bh * 1.20f)
                        lineTo(x + bw * 0.85f, top0 + 1f); closePath()
                    }
                    2 -> outline += rectPath(x + bw * 0.46f, base - bh * 1.25f, x + bw * 0.54f, top0 + 1f)
                }
                // The back row advances 0.9 to 1.4 block widths, which can leave gaps. The front
                // row advances 0.65 to 1.25, so its blocks can overlap.
                x += bw * (if (band == 0) 0.9f + 0.5f * rng.nextFloat() else 0.65f + 0.6f * rng.nextFloat())
            }
            InkPainter.inkShape(canvas, union(outline), base - placed.height * h * 1.30f, base, placed.ink * (if (band == 0) 0.55f else 1f), palette,
                placed.far, blurFor(placed, w) * (if (band == 0) 1.6f else 1.0f), 0f, false, 0.12f)
        }
    }

    // --- the Capitol ---------------------------------------------------------

    /**
     * The Capitol: the long wings, the central block with its pediment, the
     * drum, the dome, the lantern and the spire, with the columns picked out
     * in light.
     */
    private fun capitol(
        canvas: Canvas,
        placed: Placed,
        w: Float,
        h: Float,
        palette: InkPainter.Palette,
    ) {
        // 0.47 units is the spire tip.
        val f = Frame(placed, w, h, 0.47f)
        val dome = path {
            moveTo(f.x(-0.092f), f.y(0.24f))
            cubicTo(f.x(-0.092f), f.y(0.33f), f.x(-0.030f), f.y(0.365f), f.x(0f), f.y(0.365f))
            cubicTo(f.x(0.030f), f.y(0.365f), f.x(0.092f), f.y(0.33f), f.x(0.092f), f.y(0.24f))
            closePath()
        }
        val building = union(
            f.poly(-0.50f, 0f, 0.50f, 0f, 0.50f, 0.09f, -0.50f, 0.09f),
            f.poly(-0.17f, 0.08f, 0.17f, 0.08f, 0.17f, 0.15f, -0.17f, 0.15f),
            f.poly(-0.08f, 0.145f, 0.08f, 0.145f, 0f, 0.18f),
            f.poly(-0.10f, 0.15f, 0.10f, 0.15f, 0.10f, 0.245f, -0.10f, 0.245f),
            dome,
            f.poly(-0.02f, 0.355f, 0.02f, 0.355f, 0.017f, 0.42f, -0.017f, 0.42f),
            f.poly(-0.005f, 0.415f, 0.005f, 0.415f, 0.003f, 0.47f, -0.003f, 0.47f),
        )
        InkPainter.inkShape(canvas, building, f.y(0.47f), f.foot, placed.ink, palette, placed.far, blurFor(placed, w), 0f, false, 0.3f)
        // The drum's columns in light.
        val columns = paint { strokeWidth = max(0.6f, w * 0.0007f); color = palette.paper(0.22f) }
        // Columns at up to ±0.084, inside the drum's ±0.10.
        for (i in -4..4) {
            canvas.drawLine(f.x(i * 0.021f), f.y(0.235f), f.x(i * 0.021f), f.y(0.165f), columns)
        }
    }

    // --- Mount Rushmore ------------------------------------------------------

    /**
     * Mount Rushmore: a rounded, noisy ridge with four pale faces, each given
     * dark eye sockets, a nose and a softer shadow down one side.
     */
    private fun rushmore(
        canvas: Canvas,
        placed: Placed,
        w: Float,
        h: Float,
        palette: InkPainter.Palette,
    ) {
        val f = Frame(placed, w, h, unitsTall = 1.20f)

        // The ridge: a rounded hump roughened with noise.
        val hill = path {
            moveTo(f.x(-1.4f), f.y(0f))
            var u = -1.4f
            while (u <= 1.4f) {
                // A hump (1 - (|u| / 1.4)²)^0.7 * 1.05: 1.05 at the centre and 0 at the ends. The
                // guard gives 0 instead of NaN when rounding in u makes the term negative.
                val base = (1f - (abs(u) / 1.4f).let { it * it }).let { if (it > 0f) it.toDouble().pow(0.7).toFloat() else 0f } * 1.05f
                val y = base + InkPainter.fbm(u * 7f, 1941, 3) * 0.14f
                // Noise never pushes the ridge below the foot.
                lineTo(f.x(u), f.y(max(0f, y)))
                u += 0.035f
            }
            lineTo(f.x(1.4f), f.y(0f)); closePath()
        }
        InkPainter.inkShape(canvas, hill, f.y(1.20f), f.foot, placed.ink, palette, placed.far, blurFor(placed, w), 0f, fadeTo = 0.08f, seed = 41)

        // The four heads: centre x, centre y and size.
        val heads = listOf(
            Triple(-0.62f, 0.66f, 0.24f),  // Washington
            Triple(-0.25f, 0.72f, 0.21f),  // Jefferson
            Triple(0.07f, 0.63f, 0.18f),   // Roosevelt
            Triple(0.44f, 0.66f, 0.23f),   // Lincoln
        )
        val soft = max(0.6f, w * 0.0012f)
        val burst = paint { maskFilter = blur(soft) }
        // Frame.oval takes (left, bottom, right, top) in units with y up, so the face spans 1.05r
        // below the centre and r above it.
        for ((hx, hy, r) in heads) {
            // A pale face.
            canvas.drawPath(f.oval(hx - r * 0.66f, hy - r * 1.05f, hx + r * 0.66f, hy + r), paint {
                color = palette.paper(0.30f); maskFilter = blur(soft)
            })
            // An inked eye socket at each side…
            burst.color = palette.ink(placed.ink * 0.50f)
            canvas.drawPath(f.oval(hx - r * 0.42f, hy + r * 0.08f, hx - r * 0.12f, hy + r * 0.26f), burst)
            canvas.drawPath(f.oval(hx + r * 0.10f, hy + r * 0.08f, hx + r * 0.40f, hy + r * 0.26f), burst)
            // …and an inked nose below them.
            canvas.drawPath(f.poly(hx + r * 0.04f, hy + r * 0.05f, hx + r * 0.16f, hy - r * 0.42f, hx + r * 0.02f, hy - r * 0.45f), burst)
            // A softer shadow down the right side of the head.
            burst.color = palette.ink(placed.ink * 0.35f)
            canvas.drawPath(f.oval(hx + r * 0.42f, hy - r * 1.00f, hx + r * 0.78f, hy + r * 0.50f), burst)
        }
    }

    // --- Niagara -------------------------------------------------------------

    /**
     * Niagara: the river coming down to the brink, low and flat left of the
     * island and curving into a horseshoe to its right; a bright sheet of
     * falling water below; wooded island and banks; and mist over it all.
     */
    private fun niagara(
        canvas: Canvas,
        placed: Placed,
        w: Float,
        h: Float,
        palette: InkPainter.Palette,
    ) {
        val cx = placed.x * w
        val span = w * 0.26f
        val base = placed.base * h
        val height = placed.height * h

        val left = cx - span
        val right = cx + span
        // Where the island splits the falls.
        val toe = cx - span * 0.28f
        // The top of the visible river.
        val upstream = base - height * 2.20f

        // The height of the brink at x.
        fun brink(x: Float): Float = when {
            // Left of the island the brink is flat at 0.8 of the height. At the toe it steps up to
            // the full height.
            x < toe -> base - height * 0.80f
            else -> {
                // t runs from -1 at the toe to 1 at right, and is clamped for x past right, such
                // as the bank groves. At t = 0 the brink is 1.4 heights above the base.
                val t = ((x - toe) / (right - toe) * 2f - 1f).coerceIn(-1f, 1f)
                base - height - height * 0.40f * (1f - t * t)
            }
        }

        // Traces the brink from one x to another.
        fun PathBuilder.edge(from: Float, to: Float) {
            // 49 points, including both ends.
            for (k in 0..48) {
                val x = from + (to - from) * k / 48f
                lineTo(x, brink(x))
            }
        }

        val water = path {
            moveTo(left, brink(left))
            edge(left, right)
            lineTo(right - span * 0.20f, upstream)
            lineTo(left + span * 0.30f, upstream)
            closePath()
        }
        canvas.drawPath(water, paint {
            shader = linear(0f, upstream, 0f, brink(cx), palette.deep(0f), palette.deep(0.20f))
            maskFilter = blur(w * 0.002f)
        })
        // Ripples on the river, longer nearer the brink.
        val ripple = line(max(0.6f, w * 0.001f), palette.deep(0.16f))
        val ripples = Random(1679)
        // Ripple rows sit 1/5 to 4/5 of the way from upstream to the brink, and their length grows
        // by (band + 1) / 3.
        repeat(4) { band ->
            val y = upstream + (brink(cx) - upstream) * (band + 1f) / 5f
            repeat(3) {
                val rx = left + span * 0.3f + (right - left - span * 0.6f) * ripples.nextFloat()
                canvas.drawLine(rx, y, rx + w * (0.020f + 0.030f * ripples.nextFloat()) * (band + 1f) / 3f, y, ripple)
            }
        }

        // The sheet of falling water.
        val cascade = path {
            moveTo(left, brink(left))
            edge(left, right)
            lineTo(right, base); lineTo(left, base); closePath()
        }
        canvas.drawPath(cascade, paint {
            shader = linear(0f, brink(cx), 0f, base, palette.bright(0.97f), palette.bright(0.15f))
        })
        // Streaks down the falling water, left to right.
        canvas.save()
        canvas.clip(cascade)
        // This rng also feeds the mist below after the streaks. Changing the streak draws moves
        // the mist.
        val rng = Random(1678)
        val strand = paint { maskFilter = blur(max(0.5f, w * 0.0011f)) }
        var s = left
        while (s < right) {
            strand.strokeWidth = w * (0.0012f + 0.0022f * rng.nextFloat())
            strand.color = palette.deep(0.06f + 0.16f * rng.nextFloat())
            // A streak starts up to 0.15 of the height below the brink.
            val skip = height * 0.15f * rng.nextFloat()
            canvas.drawLine(s, brink(s) + skip, s + (rng.nextFloat() - 0.5f) * w * 0.003f, base, strand)
            s += w * (0.0035f + 0.0050f * rng.nextFloat())
        }
        canvas.restore()
        // A dark line along the brink.
        canvas.drawPath(path {
            moveTo(left, brink(left))
            edge(left, right)
        }, line(max(0.7f, w * 0.0013f), palette.deep(0.50f)))

        // Trees on the island between the falls.
        val gap = span * 0.10f
        grove(canvas, toe, brink(toe) - height * 0.15f, base + height * 0.30f, gap, placed.ink, palette, w, seed = 1811)
        // Wooded banks on either side.
        grove(canvas, left - span * 0.16f, brink(left) - height * 0.10f, base + height * 0.60f, span * 0.20f, placed.ink, palette, w, seed = 1812)
        grove(canvas, right + span * 0.16f, brink(right) - height * 0.20f, base + height * 0.60f, span * 0.20f, placed.ink, palette, w, seed = 1813)

        // Mist along the foot of the falls, and a plume rising over the horseshoe.
        repeat(8) {
            val x = left + (right - left) * rng.nextFloat()
            InkPainter.mistBank(canvas, x, base - height * 0.10f, w * (0.05f + 0.05f * rng.nextFloat()), 0.55f, palette, 0.92f)
        }
        val plume = (toe + right) / 2f + span * 0.08f
        // Each step of the plume rises 0.55 heights, shrinks and fades.
        repeat(5) { i ->
            InkPainter.mistBank(canvas, plume + (rng.nextFloat() - 0.5f) * span * 0.30f, base - height * (0.60f + 0.55f * i), w * (0.07f - 0.008f * i), 0.75f, palette, 0.85f - 0.10f * i)
        }
    }

    /** A clump of trees: a soft dark wash, speckled with dots of ink. */
    private fun grove(
        canvas: Canvas,
        cx: Float,
        top: Float,
        base: Float,
        half: Float,
        ink: Float,
        palette: InkPainter.Palette,
        w: Float,
        seed: Int,
    ) {
        // A soft wash under the trees, fading downwards.
        canvas.drawOval(cx - half, top, cx + half, base + (base - top) * 0.4f, paint {
            shader = linear(0f, top, 0f, base, palette.ink(ink * 0.55f), palette.ink(0f)); maskFilter = blur(w * 0.006f)
        })
        val rng = Random(seed)
        val leaf = paint { maskFilter = blur(max(0.5f, w * 0.0009f)) }
        // Dot count is half / w * 900, held to 20..140. The island's half of 0.026w gives 23 dots.
        repeat((half / w * 900f).toInt().coerceIn(20, 140)) {
            val xx = rng.nextFloat() * 2f - 1f
            // Squaring-ish pulls most dots low. Higher dots are lighter and spread less widely.
            val rise = rng.nextFloat().pow(2.2f)
            leaf.color = palette.ink(ink * (0.45f + 0.45f * rng.nextFloat()) * (1f - 0.6f * rise))
            canvas.drawCircle(
                cx + xx * half * (1f - 0.30f * rise),
                top + (base - top) * 0.15f * (xx * xx) + (base - top) * 0.80f * rise,
                w * (0.0018f + 0.0032f * rng.nextFloat()), leaf,
            )
        }
    }

    private object Bridge {
        const val SPAN = 1280f          // distance between the two towers
        const val SIDE = 343f           // length of each side span
        const val TOP = 227f            // tower top
        const val DECK = 67f            // roadway height
        const val LOW = 75f             // cable height at mid-span
        const val ANCHOR = 62f          // cable height at the end of a side span
        const val HALF = 16f            // cables' offset from the centre line
        const val TRUSS = 7.6f          // spacing of the deck verticals

        // Tower tiers: (z from, z to, half-width across, half-depth along).
        val TIERS: List<FloatArray> = listOf(
            floatArrayOf(-6f, 100f, 5.2f, 8.4f),
            floatArrayOf(100f, 138f, 4.8f, 7.6f),
            floatArrayOf(138f, 176f, 4.4f, 6.8f),
            floatArrayOf(176f, 214f, 4.0f, 6.0f),
            floatArrayOf(214f, 227f, 3.5f, 5.2f),
        )

        // Cross struts: (height, half-thickness).
        val STRUTS: List<Pair<Float, Float>> = listOf(100f to 3.4f, 138f to 3.4f, 176f to 3.4f, 216f to 5.5f)

        // Cable height: a parabola over the main span, and a sagging curve from
        // the tower top down to the end of each side span.
        fun cableZ(x: Float): Float = when {
            // On a side span t is 0 at the tower and 1 at SIDE units beyond it. sideSpan(0) is
            // TOP, so the cable meets the main span at the tower top without a jump. sideSpan(1)
            // is ANCHOR, and at t = 0.5 the height is 227 - 82.5 - 14 = 130.5.
            x < 0f -> sideSpan(-x / SIDE)
            x > SPAN -> sideSpan((x - SPAN) / SIDE)
            else -> {
                // t is -1 or 1 at a tower, giving TOP, and 0 at mid-span, giving LOW.
                val t = (x - SPAN / 2f) / (SPAN / 2f)
                LOW + (TOP - LOW) * t * t
            }
        }

        private fun sideSpan(t: Float) = TOP + (ANCHOR - TOP) * t - 56f * t * (1f - t)
    }

    /**
     * A simple perspective view of the bridge: x along the span, y across the
     * deck, z up. Scaled so the tower from deck to top fills the placement's
     * height, with the deck at the placement's base.
     */
    private class BridgeView(placed: Placed, w: Float, h: Float) {
        private val ex = -620f
        private val ey = -220f
        private val ez = 95f

        // Viewing direction in the ground plane.
        private val fx = 1_320f
        private val fy = 220f
        /**
         * Forward direction on the ground, normalised: fd is about 1338.2, so (fx0, fy0) is about
         * (0.986, 0.164).
         */
        private val fd = hypot(fx.toDouble(), fy.toDouble()).toFloat()
        private val fx0 = fx / fd
        private val fy0 = fy / fd

        /**
         * How far (x, y) lies ahead of the eye along the viewing direction. Every projected
         * coordinate divides by this, so anything drawn must have a positive depth.
         */
        fun depth(x: Float, y: Float) = (x - ex) * fx0 + (y - ey) * fy0

        /**
         * Projects onto a plane one unit ahead of the eye. x is the sideways offset across the
         * view, and y grows as z falls below the eye height ez, which matches screen y pointing
         * down.
         */
        private fun raw(x: Float, y: Float, z: Float): Point {
            val dep = depth(x, y)
            return Point(
                ((x - ex) * fy0 - (y - ey) * fx0) / dep,
                (ez - z) / dep,
            )
        }

        // Scale and offset that map the projection onto the placement.
        private val s: Float
        private val ox: Float
        private val oy: Float

        /**
         * The scale is fixed by the near tower at x = 0. Deck to top there spans exactly
         * placed.height * h pixels, and its deck point lands on (placed.x * w, placed.base * h).
         * DECK is below TOP, so head.y exceeds cap.y and s is positive.
         */
        init {
            val head = raw(0f, 0f, Bridge.DECK)
            val cap = raw(0f, 0f, Bridge.TOP)
            s = placed.height * h / (head.y - cap.y)
            ox = placed.x * w - s * head.x
            oy = placed.base * h - s * head.y
        }

        fun at(x: Float, y: Float, z: Float): Point {
            val r = raw(x, y, z)
            return Point(ox + s * r.x, oy + s * r.y)
        }

        /**
         * A length at right angles to the view, placed at the depth of (x, y) and given in pixels.
         * It shrinks with distance along the span.
         */
        fun pixels(metresAlongCamera: Float, x: Float, y: Float) = s * metresAlongCamera / depth(x, y)

        /**
         * Takes a flat list of x, y, z triples, so its size must be a multiple of three.
         */
        fun face(vararg p: Float): Path = path {
            for (i in p.indices step 3) {
                val q = at(p[i], p[i + 1], p[i + 2])
                if (i == 0) moveTo(q.x, q.y) else lineTo(q.x, q.y)
            }
            closePath()
        }
    }

    /** Maps landmark units to pixels: x about the placement's centre, y up from its foot. */
    private class Frame(placed: Placed, w: Float, h: Float, unitsTall: Float) {
        /**
         * Pixels per landmark unit.
         */
        val unit = placed.height * h / unitsTall
        val cx = placed.x * w
        val foot = placed.base * h
        fun x(u: Float) = cx + u * unit
        fun y(u: Float) = foot - u * unit
        /**
         * Needs an even count of at least two floats, as x, y pairs.
         */
        fun poly(vararg pts: Float): Path = path {
            moveTo(x(pts[0]), y(pts[1]))
            var i = 2; while (i < pts.size) { lineTo(x(pts[i]), y(pts[i + 1])); i += 2 }
            closePath()
        }

        /**
         * Top and bottom swap because y is flipped.
         */
        fun oval(l: Float, b: Float, r: Float, t: Float): Path = ovalPath(x(l), y(t), x(r), y(b))
    }

    private class Point(val x: Float, val y: Float)
}
