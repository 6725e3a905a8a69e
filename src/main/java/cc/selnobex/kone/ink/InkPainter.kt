/*
 * Renders an ink-wash mountain scene with Skia. Each range's ridge is sampled into a height
 * profile built from its peaks plus layered noise, then filled, shaded, textured, snowed and
 * outlined. render builds three separate images: a far layer with landmarks and water, a near
 * layer with foreground and an optional sheer face, and a seal with its motto. compose then stacks
 * them over a paper-coloured background at any output size. Colours come from a Palette chosen by
 * dark mode, and every random draw is seeded from a range seed or the mountain name, so the same
 * input redraws identically. The brush image passed to render is kept in shared state that the
 * face texturing reads while the layers are drawn.
 */
package cc.selnobex.kone.ink

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Font
import org.jetbrains.skia.Image
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

object InkPainter {
    /**
     * Reference canvas size in pixels. compose scales the seal by the ratio of its output width to
     * WIDTH, so at width 1440 the seal is drawn at twice its bitmap size.
     */
    const val WIDTH = 720
    const val HEIGHT = 960
    /**
     * Number of intervals along the horizontal axis; every profile holds SAMPLES + 1 = 481 values,
     * one per x(i), with x(0) = -0.04, x(240) = 0.5 and x(480) = 1.04.
     */
    private const val SAMPLES = 480
    /**
     * Default fraction of the output width kept between the seal and the side edge it sits nearer
     * to.
     */
    const val SEAL_INSET = 0.07f

    /**
     * Brush image for the current render. It is written at the start of render and read by faces
     * while the near layer is drawn; null makes faces draw nothing.
     */
    @Volatile
    private var texture: Image? = null

    /**
     * The three layers that render produces, each an independent image; sealOnLeft tells compose
     * which margin the seal goes in.
     */
    class Scene(val back: Image, val front: Image, val seal: Image, val sealOnLeft: Boolean)

    /**
     * Typefaces for the seal name and the vertical motto; either may be null and is handed to Font
     * as is.
     */
    class Faces(val seal: Typeface?, val motto: Typeface?)

    /**
     * Colour scheme for light or dark paper. In dark mode ink is pale on a dark ground, so deep,
     * the darkening colour used in the snow, switches to the paper colour, while mist and bright
     * are dimmed to 20% and 60% of their alpha.
     */
    class Palette(val dark: Boolean) {
        val ink = if (dark) 0xD8E2DE else 0x1C2622
        val farInk = if (dark) 0xB8C6CC else 0x36464F
        val paper = if (dark) 0x181A1F else 0xF0F2F5
        val seal = if (dark) 0xC9533F else 0xB3362A
        /**
         * Multiplier applied to every ink alpha. Dark mode keeps 62%, so ink(0.5f) ends up with
         * alpha 0.31.
         */
        val strength = if (dark) 0.62f else 1f
        fun mist(alpha: Float) = if (dark) argb(alpha * 0.2f, 0x9AA6AB) else argb(alpha, paper)
        fun ink(alpha: Float, far: Boolean = false) = argb(alpha * strength, if (far) farInk else ink)
        fun paper(alpha: Float) = argb(alpha, paper)
        fun bright(alpha: Float) = if (dark) argb(alpha * 0.6f, 0xE8EEF0) else argb(alpha, paper)
        fun deep(alpha: Float) = if (dark) argb(alpha, paper) else argb(alpha, ink)
    }

    /**
     * Packs a clamped 0..1 alpha into the top byte of a 24-bit colour, dropping any top byte
     * already in rgb. Example: argb(0.5f, 0x1C2622) gives a = 127, so the result is 0x7F1C2622.
     */
    fun argb(alpha: Float, rgb: Int): Int {
        val a = (alpha.coerceIn(0f, 1f) * 0xFF).toInt()
        return (a shl 24) or (rgb and 0xFFFFFF)
    }

    // The axis runs slightly past both edges of the picture.
    private fun x(i: Int): Float = -0.04f + 1.08f * i / SAMPLES

    /**
     * Returns y as a fraction of the picture height for each sample, smaller meaning higher. Each
     * peak contributes height * (1 - t^round)^power, where t is the distance to its centre divided
     * by its left or right extent, and the tallest contribution wins. Example: height 0.3, a
     * distance of 0.1 on a flank of extent 0.2, round 2 and power 1 give t = 0.5 and 0.3 * 0.75 =
     * 0.225.
     */
    fun ridge(range: Range): FloatArray {
        val peaks = withShoulders(range)
        val values = FloatArray(SAMPLES + 1)
        for (i in values.indices) {
            val fx = x(i)
            var height = 0f
            for (peak in peaks) {
                // Peaks may be asymmetric: the extent used depends on which side of the centre the
                // sample lies.
                val extent = if (fx < peak.x) peak.left else peak.right
                val t = abs(fx - peak.x) / extent
                // Beyond one extent a peak contributes nothing, so its bump ends exactly at its
                // foot.
                if (t < 1f) {
                    val local = peak.height * (1f - t.pow(peak.round)).pow(peak.power)
                    height = max(height, local)
                }
            }
            if (height > 0f) {
                // Roughness only applies where a peak reaches this x, so the
                // ground between peaks stays flat.
                val d = range.roughness
                // Three noise bands at rising frequency. The coarse band also adds 0.35 of the
                // roughness on low ground, and the finer two scale with height, so summits are the
                // most broken. Noise can push the sum below zero, which is clamped when the value
                // is stored.
                height += d * fbm(fx * 9f, range.seed, 5) * (0.35f + 1.4f * height)
                height += d * 1.1f * fbm(fx * 23f, range.seed + 5, 4) * height
                height += d * 0.6f * fbm(fx * 71f, range.seed + 7, 3) * height
            }
            // Heights are subtracted from the base line, so a sample reached by no peak sits
            // exactly at range.base.
            values[i] = range.base - max(height, 0f)
        }
        return values
    }

    // Small companion peaks riding a big peak's flanks.
    private fun withShoulders(range: Range): List<Peak> {
        // Without shoulders the list is returned unchanged; otherwise new peaks are appended after
        // the originals.
        if (!range.shoulders) return range.peaks
        // Seeded from the range seed, so the same range always grows the same shoulders.
        val rng = Random(range.seed * 31 + 7)
        val extra = buildList {
            for (peak in range.peaks) {
                // Only peaks at least 0.18 tall with round below 4 get shoulders, two or three
                // each.
                if (peak.height < 0.18f || peak.round >= 4f) continue
                val count = 2 + rng.nextInt(2)
                repeat(count) {
                    val side = if (rng.nextBoolean()) 1f else -1f
                    val flank = if (side > 0) peak.right else peak.left
                    val reach = 0.25f + 0.5f * rng.nextFloat()
                    val x = peak.x + side * flank * reach
                    // reach is 0.25 to 0.75 of the flank. The shoulder stands 4% to 18% above the
                    // parent's own profile at that point, so it just pokes out of the flank.
                    // Example: reach 0.5, round 2 and power 1 on a 0.4 peak give 0.3, then 0.312
                    // to 0.354.
                    val local = peak.height * (1f - reach.pow(peak.round)).pow(peak.power)
                    val height = local * (1.04f + 0.14f * rng.nextFloat())
                    // Widths are 18% to 40% of the flank, with the second width 0.8 to 1.2 times
                    // the first; power is raised to at least 1.1.
                    val width = flank * (0.18f + 0.22f * rng.nextFloat())
                    add(Peak(x, height, width, width * (0.8f + 0.4f * rng.nextFloat()),
                        peak.power.coerceAtLeast(1.1f), peak.round))
                }
            }
        }
        return range.peaks + extra
    }

    // Draws the far and near layers and the seal as separate images.
    fun render(
        mountain: InkMountain,
        dark: Boolean,
        brush: Image?,
        faces: Faces,
        width: Int = WIDTH,
        height: Int = HEIGHT,
    ): Scene {
        val palette = Palette(dark)
        // The brush must be stored before any layer is drawn, because faces reads it from this
        // field rather than from a parameter.
        texture = brush
        val w = width.toFloat()
        val h = height.toFloat()
        // Far ranges receive their index as depth, so only the first of them skips its ridge line
        // in drawRange.
        val back = layer(width, height) { canvas ->
            mountain.far.forEachIndexed { index, range ->
                drawRange(canvas, range, width, height, palette, true, index)
            }
            for (landmark in mountain.landmarks.filter { it.far }) {
                InkLandmarks.draw(canvas, landmark, w, h, palette)
            }
            // Water is drawn last in the far layer, over the far ranges and landmarks, with its
            // ripples seeded from the mountain name.
            mountain.water?.let { drawWater(canvas, it, w, h, palette, mountain.name.hashCode()) }
        }
        val front = layer(width, height) { canvas ->
            var sheer: FloatArray? = null
            // Only the profile of the last near range is kept; it is the one the sheer face is cut
            // into.
            for (range in mountain.near) sheer = drawRange(canvas, range, width, height, palette, false, 0)
            for (landmark in mountain.landmarks.filter { !it.far }) {
                InkLandmarks.draw(canvas, landmark, w, h, palette)
            }
            // Foreground ranges come after the near landmarks, so they can cover them.
            for (range in mountain.foreground) drawRange(canvas, range, width, height, palette, false, 0)
            val face = sheer
            val near = mountain.near.lastOrNull()
            // The sheer face is drawn last, over the foreground, and only when there is a near
            // range and the feature is listed.
            if (face != null && near != null && Feature.SheerFace in mountain.features) {
                drawSheerFace(canvas, near, face, w, h, palette)
            }
        }
        // The seal image is built at this render's width and paired with the mountain's seal side.
        return Scene(back, front, drawSeal(mountain, width, palette, faces), mountain.sealOnLeft)
    }

    /**
     * Flattens a Scene onto paper at the requested size. Back and front are stretched to the full
     * rectangle, while the seal keeps its aspect, is scaled by width / WIDTH and has its top at
     * 11% of the height. Example: at width 720 with inset 0.07 and a 60 px seal on the right, left
     * = 720 * 0.93 - 60 = 609.6.
     */
    fun compose(
        scene: Scene,
        dark: Boolean,
        width: Int = WIDTH,
        height: Int = HEIGHT,
        sealInset: Float = SEAL_INSET,
    ): Image = layer(width, height) { canvas ->
        val palette = Palette(dark)
        // The background is opaque paper, so any transparent part of the layers shows the paper
        // colour.
        canvas.clear(argb(1f, palette.paper))
        place(canvas, scene.back, Rect.makeWH(width.toFloat(), height.toFloat()))
        place(canvas, scene.front, Rect.makeWH(width.toFloat(), height.toFloat()))
        val scale = width.toFloat() / WIDTH
        val sealWidth = scene.seal.width * scale
        val sealHeight = scene.seal.height * scale
        val left = if (scene.sealOnLeft) width * sealInset
        else width * (1 - sealInset) - sealWidth
        place(canvas, scene.seal, Rect.makeXYWH(left, height * 0.11f, sealWidth, sealHeight))
    }

    /**
     * Stretches the whole image into the target rectangle with linear sampling; the final true
     * asks for strict source bounds.
     */
    private fun place(canvas: Canvas, image: Image, into: Rect) {
        canvas.drawImageRect(
            image,
            Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
            into,
            SamplingMode.LINEAR,
            null,
            true,
        )
    }

    /**
     * Draws into a fresh raster surface and returns a snapshot of it. The surface is closed
     * afterwards, so draw must not keep its canvas.
     */
    private fun layer(width: Int, height: Int, draw: (Canvas) -> Unit): Image {
        val surface = Surface.makeRasterN32Premul(width, height)
        draw(surface.canvas)
        val image = surface.makeImageSnapshot()
        surface.close()
        return image
    }

    /**
     * Draws one range and returns its ridge profile. The body runs down to floor, 0.14 of the
     * height below the base, which leaves room for blurred washes to fade. Order matters: sky wash
     * and body wash come first; then shading, faces and texture go into a clipped offscreen layer
     * that is faded toward the foot; then snow is drawn inside the same clip; last comes the
     * unclipped ridge line.
     */
    private fun drawRange(
        canvas: Canvas,
        range: Range,
        width: Int,
        height: Int,
        palette: Palette,
        far: Boolean,
        depth: Int,
    ): FloatArray {
        val ys = ridge(range)
        val w = width.toFloat()
        val h = height.toFloat()
        val foot = range.base * h
        val floor = (range.base + 0.14f) * h
        val body = path {
            moveTo(x(0) * w, floor)
            for (i in ys.indices) lineTo(x(i) * w, ys[i] * h)
            lineTo(x(SAMPLES) * w, floor)
            closePath()
        }
        // minY is the highest ridge point in pixels; the gradients and the detail layer start
        // there.
        val minY = ys.min() * h
        // The sky wash is only used on light paper.
        if (range.snow > 0f && !palette.dark) skyWash(canvas, range, ys, w, h, palette, far)

        // Wash: ink fading from the crest down to the foot.
        val wash = paint {
            // Without body the wash ends fully transparent at the foot, with intermediate stops at
            // 36% and 74% of the way down.
            shader = if (range.body <= 0f) {
                linear(0f, minY, 0f, foot,
                    intArrayOf(
                        palette.ink(range.ink * 0.62f, far),
                        palette.ink(range.ink * 0.4f, far),
                        palette.ink(range.ink * 0.14f, far),
                        palette.ink(0f, far),
                    ),
                    floatArrayOf(0f, 0.36f, 0.74f, 1f),
                )
            } else {
                // With body, the gradient runs on past the foot and keeps some
                // ink there; the first stops are squeezed to stay above the foot.
                val end = foot + (floor - foot) * 0.6f
                // k is where the foot falls along the longer gradient. The old stops are scaled
                // into the part above it, and the foot itself keeps 0.22 * body of the ink.
                // Example: minY 288, foot 672 and floor 806.4 give end 752.64 and k ≈ 0.826.
                val k = (foot - minY) / (end - minY)
                linear(0f, minY, 0f, end,
                    intArrayOf(
                        palette.ink(range.ink * 0.62f, far),
                        palette.ink(range.ink * (0.4f + 0.12f * range.body), far),
                        palette.ink(range.ink * (0.14f + 0.28f * range.body), far),
                        palette.ink(range.ink * 0.22f * range.body, far),
                        palette.ink(0f, far),
                    ),
                    floatArrayOf(0f, 0.36f * k, 0.74f * k, k, 1f),
                )
            }
            // The blur amount is given as a fraction of the width, so it follows the output size.
            if (range.blur > 0f) maskFilter = blur(range.blur * w)
        }
        canvas.drawPath(body, wash)

        // Everything below is clipped to the mountain.
        val rng = Random(range.seed)
        // The clip is saved separately from the layer, so snow, drawn after the layer is merged,
        // is still clipped.
        canvas.save()
        canvas.clip(body)
        // Offscreen layer from the ridge top down to floor, so the fade below can reshape the
        // alpha of all the detail at once.
        val detail = canvas.saveLayer(0f, minY - 4f, w, floor, null)
        shade(canvas, range, ys, w, h, palette, far)
        if (!far) faces(canvas, range, ys, w, h, palette)
        when (range.texture) {
            Texture.Hemp -> hemp(canvas, range, ys, w, h, palette, far, rng)
            Texture.Strata -> strata(canvas, range, ys, w, h, palette, far, rng)
            Texture.Dots -> dots(canvas, range, ys, w, h, palette, far, rng)
            Texture.None -> Unit
        }
        // Fade the detail layer out toward the foot.
        canvas.drawRect(0f, minY - 4f, w, floor, plain {
            // DST_IN keeps what the layer already holds, scaled by this gradient's alpha: full at
            // the crest, 0.8 at 55% of the way, and nothing from 92% of the crest-to-foot distance
            // onward.
            blendMode = BlendMode.DST_IN
            shader = linear(0f, minY, 0f, foot - (foot - minY) * 0.08f,
                intArrayOf(0xFF000000.toInt(), 0xCC000000.toInt(), 0x00000000),
                floatArrayOf(0f, 0.55f, 1f),
            )
        })
        // Merges the faded detail onto the canvas.
        canvas.restoreToCount(detail)

        // Snow goes over the detail, still inside the clip.
        if (range.snow > 0f) snow(canvas, range, ys, w, h, palette, far)
        canvas.restore()
        // Near ranges always get a ridge line; among far ranges only those after the first do.
        if (!far || depth > 0) ridgeLine(canvas, range, ys, w, h, palette, far)
        return ys
    }

    // A soft band of ink just above the snowy part of the ridge.
    private fun skyWash(
        canvas: Canvas,
        range: Range,
        ys: FloatArray,
        w: Float,
        h: Float,
        palette: Palette,
        far: Boolean,
    ) {
        // reach lies at the snow fraction plus 0.1 of the way from top to base. The band spans
        // from the first to the last sample above that level, dips between them included, and
        // rises 0.07 of the height above the ridge before a heavy blur. At least two samples must
        // be above reach for anything to be drawn.
        val top = ys.min()
        val reach = top + (range.base - top) * (range.snow + 0.1f)
        val first = ys.indexOfFirst { it < reach }
        val last = ys.indexOfLast { it < reach }
        if (first >= 0 && last > first) {
            val band = path {
                moveTo(x(first) * w, ys[first] * h)
                for (i in first..last) lineTo(x(i) * w, ys[i] * h)
                for (i in last downTo first) lineTo(x(i) * w, (ys[i] - 0.07f) * h)
                closePath()
            }
            canvas.drawPath(band, paint {
                color = palette.ink(if (far) 0.08f else 0.15f, far)
                maskFilter = blur(w * 0.07f)
            })
        }
    }

    // The snow line is a fraction of the ridge's own height, broken up by
    // noise and by tongues reaching further down.
    private fun snow(
        canvas: Canvas,
        range: Range,
        ys: FloatArray,
        w: Float,
        h: Float,
        palette: Palette,
        far: Boolean,
    ) {
        // span is floored at 0.01, so a flat ridge still gives a usable snow line; apex is the x
        // of the first highest sample.
        val top = ys.min()
        val span = (range.base - top).coerceAtLeast(0.01f)
        val apex = x(ys.indexOfFirst { it == top })
        // Per-sample snow line: the snow fraction of the span below the top, plus a stripe term of
        // at most ±0.08 and a tongue term. The tongue is zero unless the noise exceeds 0.1 and
        // reaches at most 0.45 * 0.9^1.6 ≈ 0.38 of the span. The line is capped at the base.
        val line = FloatArray(SAMPLES + 1) { i ->
            val stripe = fbm(x(i) * 5f, range.seed + 29, 3) * 0.06f +
                fbm(x(i) * 60f, range.seed + 33, 2) * 0.02f
            val tongue = max(0f, fbm(x(i) * 24f, range.seed + 31, 3) - 0.1f).pow(1.6f) * 0.45f
            min(range.base, top + span * (range.snow + stripe + tongue))
        }
        // The cap runs along the ridge and back along the snow line. Where the line lies above the
        // ridge, max folds it onto the ridge, leaving no snow there.
        val cap = path {
            moveTo(x(0) * w, ys[0] * h)
            for (i in 1..SAMPLES) lineTo(x(i) * w, ys[i] * h)
            for (i in SAMPLES downTo 0) lineTo(x(i) * w, max(line[i], ys[i]) * h)
            closePath()
        }
        // lowest is the deepest point of the snow line, where both fills reach their faintest.
        val lowest = line.max()
        // Both fills start 5% of the span above the nominal snow line, so their fade begins inside
        // the cap.
        val shade = (top + span * range.snow) * h - span * h * 0.05f
        // Edge softening scales with width, never drops below 0.6, and is twice as large on dark
        // paper.
        val soft = blur(max(0.6f, w * if (palette.dark) 0.005f else 0.0025f))

        // Paper first, then the brighter snow over it, both fading downward.
        canvas.drawPath(cap, paint {
            shader = linear(0f, shade, 0f, lowest * h, palette.paper(0.92f), palette.paper(0.2f))
            maskFilter = soft
        })
        canvas.drawPath(cap, paint {
            shader = linear(0f, shade, 0f, lowest * h,
                palette.bright(if (far) 0.85f else 0.97f),
                palette.bright(0.25f),
            )
            maskFilter = soft
        })

        canvas.save()
        canvas.clip(cap)
        // Shade deepens to the right of the summit.
        canvas.drawRect(0f, top * h, w, range.base * h, plain {
            // Horizontal gradient from 4% of the width left of the apex to 38% right of it, so the
            // shade builds over the right flank.
            shader = linear(apex * w - w * 0.04f, 0f, apex * w + w * 0.38f, 0f,
                palette.deep(0f), palette.deep(if (far) 0.08f else 0.12f))
        })
        // Flutes and ribs hang from points where the snow runs deep enough.
        val rng = Random(range.seed + 41)
        // Candidate anchors are samples where the snow reaches more than 6% of the span below the
        // ridge; both loops below choose among them at random.
        val flanks = (0..SAMPLES).filter { line[it] - ys[it] > span * 0.06f }
        if (flanks.isNotEmpty()) {
            // Flutes: broad soft strokes running down and away from the summit.
            val shadow = paint { maskFilter = blur(w * 0.006f) }
            repeat(if (far) 10 else 34) {
                val i = flanks[rng.nextInt(flanks.size)]
                val drop = (line[i] - ys[i]) * h
                // side runs from -1 to 1 and is full at 0.4 of the width from the apex; it sets
                // which way and how far each stroke bends. Example: a point 0.2 right of the apex
                // gives 0.5, so a flute's end swings 0.275 of its length to the right.
                val side = ((x(i) - apex) / 0.4f).coerceIn(-1f, 1f)
                val x0 = x(i) * w
                val y0 = ys[i] * h + drop * 0.05f * rng.nextFloat()
                // A flute is half to all of the local snow depth long.
                val length = drop * (0.5f + 0.5f * rng.nextFloat())
                val bend = side * length * 0.55f
                // Fainter left of the summit.
                val light = if (x(i) > apex) 1f else 0.45f
                // Alpha is 0.05 to 0.12, scaled by 0.45 left of the apex.
                shadow.color = palette.deep((0.05f + 0.07f * rng.nextFloat()) * light)
                taper(canvas, x0, y0, x0 + bend * 0.5f, y0 + length / 2,
                    x0 + bend, y0 + length, w * (0.012f + 0.012f * rng.nextFloat()), shadow)
            }
            // Ribs: fewer, darker and narrower strokes.
            val rib = paint { maskFilter = blur(max(0.5f, w * 0.0012f)) }
            // Far ranges get 10 flutes and 4 ribs, near ones 34 and 8.
            repeat(if (far) 4 else 8) {
                val i = flanks[rng.nextInt(flanks.size)]
                val drop = (line[i] - ys[i]) * h
                val side = ((x(i) - apex) / 0.4f).coerceIn(-1f, 1f)
                var x0 = x(i) * w
                var y0 = ys[i] * h + drop * 0.02f
                val length = drop * (0.55f + 0.4f * rng.nextFloat())
                val bend = w * (0.0028f + 0.0026f * rng.nextFloat())
                rib.color = palette.deep((if (far) 0.25f else 0.38f) + 0.3f * rng.nextFloat())
                // A rib is one or two pieces, each starting a little below the last.
                val stubs = 1 + rng.nextInt(2)
                // Each piece takes 60% to 95% of its share of the length and swings outward by
                // 0.55 of its own length times side. The second piece uses 0.75 of the first's
                // base width, and each next piece starts slightly below and outward of the last.
                for (stub in 0 until stubs) {
                    val share = length / stubs
                    val s = share * (0.6f + 0.35f * rng.nextFloat())
                    val x1 = x0 + side * s * 0.55f
                    val y1 = y0 + s
                    taper(canvas, x0, y0, (x0 + x1) / 2 + (rng.nextFloat() - 0.5f) * w * 0.014f,
                        (y0 + y1) / 2, x1, y1,
                        bend * (1f - stub * 0.25f) * (0.7f + 0.6f * rng.nextFloat()), rib)
                    x0 = x1 + side * s * 0.08f
                    y0 = y1 + s * 0.15f
                }
            }
        }
        canvas.restore()
    }

    // A quadratic Bezier thickened into a tapered stroke: offsets on both sides
    // of the curve, narrowing toward its end.
    fun taper(
        canvas: Canvas,
        x0: Float, y0: Float,
        cx: Float, cy: Float,
        x1: Float, y1: Float,
        width: Float,
        paint: Paint,
    ) {
        // Samples the curve at 15 points and offsets each by the half-width along the unit normal
        // (-ty, tx) on one side and the opposite way on the other; the outline runs out along one
        // side and back along the other.
        val steps = 14
        val left = FloatArray((steps + 1) * 2)
        val right = FloatArray((steps + 1) * 2)
        for (i in 0..steps) {
            val t = i / steps.toFloat()
            val u = 1 - t
            val bx = u * u * x0 + 2 * u * t * cx + t * t * x1
            val by = u * u * y0 + 2 * u * t * cy + t * t * y1
            // Derivative of the curve, used only for its direction.
            val tx = 2 * u * (cx - x0) + 2 * t * (x1 - cx)
            val ty = 2 * u * (cy - y0) + 2 * t * (y1 - cy)
            // The floor avoids dividing by zero where the tangent vanishes, as when all three
            // points coincide.
            val len = hypot(tx, ty).coerceAtLeast(0.001f)
            // Swells over the first 12%, then narrows to a point.
            val w = width / 2 * if (t < 0.12f) {
                0.65f + t / 0.12f * 0.35f
            } else {
                (1 - (t - 0.12f) / 0.88f).pow(0.8f)
            }
            // Half-width starts at 0.65 of width / 2, is full at t = 0.12 and falls to zero at the
            // end; at t = 0.56 it is 0.5^0.8 ≈ 0.574 of full.
            left[i * 2] = bx - ty / len * w
            left[i * 2 + 1] = by + tx / len * w
            right[i * 2] = bx + ty / len * w
            right[i * 2 + 1] = by - tx / len * w
        }
        val shape = path {
            moveTo(left[0], left[1])
            for (i in 1..steps) lineTo(left[i * 2], left[i * 2 + 1])
            for (i in steps downTo 0) lineTo(right[i * 2], right[i * 2 + 1])
            closePath()
        }
        canvas.drawPath(shape, paint)
    }

    // A shape filled with ink fading from its top to its foot.
    fun inkShape(
        canvas: Canvas,
        shape: Path,
        top: Float,
        foot: Float,
        ink: Float,
        palette: Palette,
        far: Boolean,
        blur: Float,
        outline: Float,
        textured: Boolean = true,
        // Fraction of the ink left at the foot.
        fadeTo: Float = 0.45f,
        // Seed for the grain.
        seed: Int = 7,
    ) {
        // The fill fades from ink at the top to ink * fadeTo at the foot, passing ink * (0.6 + 0.4
        // * fadeTo) at 60%, which is 0.78 of the ink with the default 0.45. Grain and then the
        // outline are drawn over it.
        canvas.drawPath(shape, paint {
            shader = linear(0f, top, 0f, foot, intArrayOf(
                palette.ink(ink, far),
                palette.ink(ink * (0.6f + 0.4f * fadeTo), far),
                palette.ink(ink * fadeTo, far),
            ), floatArrayOf(0f, 0.6f, 1f))
            if (blur > 0f) maskFilter = blur(blur)
        })
        // Dry brush streaks over the fill.
        if (textured) grain(canvas, shape, ink, palette, far, seed)
        // A soft hairline of the same ink around the edge.
        if (outline > 0f) canvas.drawPath(shape, paint {
            stroke(outline)
            // The outline is 5% stronger than the fill, capped at full alpha, and its blur is half
            // its width but at least 0.4.
            color = palette.ink(min(1f, ink * 1.05f), far)
            maskFilter = blur(max(0.4f, outline * 0.5f))
        })
    }

    // Vertical dry-brush streaks clipped to the shape.
    fun grain(canvas: Canvas, shape: Path, ink: Float, palette: Palette, far: Boolean, seed: Int) {
        // Streaks are 1.7 px apart across the shape's bounds. Each starts in the top 60% and runs
        // 15% to 70% of the height. broad maps noise to 0..1: above 0.6 a streak is paper with
        // alpha 0.08 to 0.30, otherwise ink up to 0.16 of the fill ink, so a streak at exactly 0.6
        // is invisible.
        val bounds = shape.bounds
        val rng = Random(seed)
        val bristle = paint { strokeWidth = 2.2f; maskFilter = blur(0.9f) }
        // Clipping trims every streak to the shape; the save is undone once all streaks are drawn.
        canvas.save()
        canvas.clip(shape)
        var x = bounds.left
        var i = 0
        while (x < bounds.right) {
            // Slow noise decides whether a streak is paper or ink.
            val broad = (fbm(i * 0.19f, seed + 3, 3) + 1f) / 2f
            val y0 = bounds.top + rng.nextFloat() * bounds.height * 0.6f
            val y1 = y0 + bounds.height * (0.15f + 0.55f * rng.nextFloat())
            bristle.color = if (broad > 0.6f) {
                palette.paper(0.08f + 0.22f * (broad - 0.6f) / 0.4f)
            } else {
                palette.ink(ink * 0.16f * (0.6f - broad) / 0.6f, far)
            }
            canvas.drawLine(x, y0, x, y1, bristle)
            x += 1.7f
            i++
        }
        canvas.restore()
    }

    // Raked light across a slab: highlight on the left, shadow pooled right.
    fun sideLight(canvas: Canvas, left: Float, right: Float, top: Float, bottom: Float, ink: Float, palette: Palette) {
        // Paper at alpha 0.3 on the left fades out by 42% of the width, the middle stays clear,
        // and ink rises from 55% to 0.32 of ink at the right edge.
        canvas.drawRect(left, top, right, bottom, plain {
            shader = linear(left, 0f, right, 0f, intArrayOf(
                palette.paper(0.3f), palette.paper(0f), palette.ink(0f), palette.ink(ink * 0.32f),
            ), floatArrayOf(0f, 0.42f, 0.55f, 1f))
        })
    }

    // A fog bank: a flattened blob of mist.
    fun mistBank(canvas: Canvas, cx: Float, cy: Float, radius: Float, squash: Float, palette: Palette, strength: Float = 0.92f) {
        // Fog is at full strength in the centre, 60% of it at 55% of the radius and clear at the
        // rim, so the blob has no hard edge.
        val fog = paint {
            shader = radial(cx, cy, radius, intArrayOf(
                palette.mist(strength), palette.mist(strength * 0.6f), palette.mist(0f),
            ), floatArrayOf(0f, 0.55f, 1f))
        }
        // A circle squashed vertically about its centre.
        canvas.save()
        canvas.scaleAbout(1f, squash, cx, cy)
        canvas.drawCircle(cx, cy, radius, fog)
        canvas.restore()
    }

    // Still water: a mist band at the waterline, ripple strokes below that
    // spread out and grow toward the bottom.
    private fun drawWater(
        canvas: Canvas,
        level: Float,
        w: Float,
        h: Float,
        palette: Palette,
        seed: Int,
    ) {
        // level is the waterline as a fraction of the height. The mist band runs from 0.035 above
        // it to 0.03 below it, peaking halfway, just above the waterline.
        val rng = Random(seed + 3)
        val reflected = level - 0.035f
        canvas.drawRect(0f, reflected * h, w, (level + 0.03f) * h, plain {
            shader = linear(0f, reflected * h, 0f, (level + 0.03f) * h,
                intArrayOf(palette.mist(0f), palette.mist(0.9f), palette.mist(0.35f), palette.mist(0f)),
                floatArrayOf(0f, 0.5f, 0.75f, 1f),
            )
        })
        val stroke = paint {
            maskFilter = blur(max(0.5f, w * 0.0008f))
        }
        val rows = 22
        for (row in 0 until rows) {
            val t = (row + 1f) / rows
            // Rows run from just below the waterline to the bottom, and t^1.6 packs them closer
            // near the water. Example: at level 0.6, row 0 has t ≈ 0.045 and depth ≈ 0.614 + 0.386
            // * 0.0071 ≈ 0.617; the last row reaches 1.
            val depth = level + 0.014f + (1f - level - 0.014f) * t.pow(1.6f)
            val y = depth * h
            // Two to four ripples per row, starting anywhere from 10% left of the picture; length,
            // alpha, amplitude and width all grow with t.
            repeat(2 + rng.nextInt(3)) {
                val x0 = (-0.1f + 1.1f * rng.nextFloat()) * w
                val length = w * (0.04f + 0.22f * t) * (0.5f + rng.nextFloat())
                stroke.color = palette.ink((0.08f + 0.16f * t) * (0.6f + 0.4f * rng.nextFloat()))
                ripple(canvas, x0, y + (rng.nextFloat() - 0.5f) * h * 0.006f,
                    length, h * 0.003f * (0.5f + t), w * (0.0014f + 0.0022f * t), stroke)
            }
        }
    }

    // A thin strip that swells in the middle and wobbles with noise.
    private fun ripple(canvas: Canvas, x0: Float, y: Float, length: Float, amplitude: Float, width: Float, paint: Paint) {
        val steps = 24
        // The stroke's position serves as the noise seed, so neighbouring strokes wobble
        // differently while a given stroke always wobbles the same way.
        val phase = (x0 * 13f + y * 7f).toInt()
        // Noise is sampled over length / 60 units along the stroke, so longer strokes get more
        // wobble cycles.
        val bend = FloatArray(steps + 1) { amplitude * fbm(it / steps.toFloat() * length / 60f, phase, 2) }
        val shape = path {
            for (i in 0..steps) {
                val t = i / steps.toFloat()
                // Half-width follows sin(pi t)^0.7, zero at both ends and full in the middle.
                val half = width / 2 * sin(Math.PI * t).toFloat().pow(0.7f)
                if (i == 0) moveTo(x0 + length * t, y + bend[i] - half)
                else lineTo(x0 + length * t, y + bend[i] - half)
            }
            for (i in steps downTo 0) {
                val t = i / steps.toFloat()
                val half = width / 2 * sin(Math.PI * t).toFloat().pow(0.7f)
                lineTo(x0 + length * t, y + bend[i] + half)
            }
            closePath()
        }
        canvas.drawPath(shape, paint)
    }

    // Vertical hatching down from the ridge, darker where it falls to the right.
    private fun shade(canvas: Canvas, range: Range, ys: FloatArray, w: Float, h: Float, palette: Palette, far: Boolean) {
        // rise is the range's height from top to base, floored at 0.01. step is the pixel gap
        // between samples plus 0.6, and hatch strokes are 1.6 steps wide so neighbours overlap.
        val minY = ys.min()
        val rise = (range.base - minY).coerceAtLeast(0.01f)
        val step = w * 1.08f / SAMPLES + 0.6f
        val hatch = paint {
            strokeWidth = step * 1.6f
            maskFilter = blur(max(1f, w * 0.0026f))
        }
        for (i in 1 until SAMPLES) {
            // height is 0 at the base and 1 at the summit; the lowest 6% gets no hatching.
            val height = (range.base - ys[i]) / rise
            if (height < 0.06f) continue
            // Central slope in y per x. It is positive where the ridge falls to the right, because
            // y grows downward.
            val slope = (ys[i + 1] - ys[i - 1]) / (x(i + 1) - x(i - 1))
            val grain = (fbm(i * 0.37f, range.seed + 11, 3) + 1f) / 2f

            // dark is 0.25 on flat ground, 1 at a slope of 2.25 or more and 0 at -0.75 or less.
            // Example: a slope of 1.5 gives 0.75.
            val dark = (slope.coerceIn(-3f, 3f) / 3f + 0.25f).coerceIn(0f, 1f)
            val alpha = range.ink * (0.04f + 0.24f * dark) * (0.55f + 0.6f * grain) * height
            if (alpha < 0.01f) continue
            hatch.color = palette.ink(alpha, far)
            // A hatch is 18% to 68% of the rise long, half that at the base and the full amount at
            // the summit.
            val length = rise * h * (0.18f + 0.5f * grain) * (0.5f + 0.5f * height)
            canvas.drawLine(x(i) * w, ys[i] * h, x(i) * w, ys[i] * h + length, hatch)
        }

        // Light strokes on high ground rising to the right.
        val glint = paint {
            strokeWidth = step
            maskFilter = blur(max(0.6f, w * 0.0015f))
        }
        // Every second sample; a glint needs a height of at least 0.15 and a slope below -0.6,
        // which means ground rising to the right.
        for (i in 1 until SAMPLES step 2) {
            val height = (range.base - ys[i]) / rise
            val slope = (ys[i + 1] - ys[i - 1]) / (x(i + 1) - x(i - 1))
            if (height < 0.15f || slope > -0.6f) continue
            val grain = (fbm(i * 0.53f, range.seed + 13, 2) + 1f) / 2f
            glint.color = palette.paper(0.10f + 0.16f * grain)
            // Glints start 0.012 of the height below the ridge and end up to 0.22 of the rise
            // down; where grain is small, the end can lie above the start.
            canvas.drawLine(x(i) * w, ys[i] * h + h * 0.012f, x(i) * w,
                ys[i] * h + rise * h * 0.22f * grain, glint)
        }
    }

    // Brush texture over the face, tinted with ink and fading toward the foot.
    private fun faces(canvas: Canvas, range: Range, ys: FloatArray, w: Float, h: Float, palette: Palette) {
        // Returns without drawing when render was given no brush.
        val source = texture ?: return
        val crest = ys.min()
        val reach = (range.base - crest) * h
        // The texture is scaled so its height covers 1.55 times the crest-to-base span. It is
        // shifted left by an amount taken from the seed, so different ranges show different parts,
        // and MIRROR tiling fills the rest.
        val scale = reach * 1.55f / source.height
        val drift = -source.width * scale * (0.18f + 0.5f * (range.seed * 37 % 100) / 100f)
        // The texture's top sits 18% of its scaled height above the crest.
        val matrix = Matrix33.makeTranslate(drift, crest * h - source.height * scale * 0.18f)
            .makeConcat(Matrix33.makeScale(scale, scale))
        val strokes = source.makeShader(
            FilterTileMode.MIRROR, FilterTileMode.MIRROR, SamplingMode.LINEAR, matrix,
        )
        val fade = linear(0f, crest * h, 0f, range.base * h,
            intArrayOf(0xFF000000.toInt(), 0x99000000.toInt(), 0x00000000),
            floatArrayOf(0f, 0.5f, 1f),
        )
        canvas.drawRect(0f, crest * h, w, range.base * h, paint {
            shader = masked(strokes, fade)
            // The texture and the fade together set the alpha. SRC_IN then replaces the colour
            // with ink at 0.85 of the range's ink, so the strokes show as ink that thins toward
            // the base.
            colorFilter = ColorFilter.makeBlend(palette.ink(range.ink * 0.85f), BlendMode.SRC_IN)
        })
    }

    // Broken contour along the ridge, thinner and lighter above the snow line.
    private fun ridgeLine(canvas: Canvas, range: Range, ys: FloatArray, w: Float, h: Float, palette: Palette, far: Boolean) {
        val top = ys.min()
        val rise = (range.base - top).coerceAtLeast(0.01f)
        val ridge = paint {
            stroke(1f)
            maskFilter = blur(max(0.6f, w * 0.0012f))
        }
        // Smoothstepped noise leaves gaps where it runs low.
        val chunk = 6
        // With snow, line is the nominal snow level. Otherwise it is -1, so no ridge inside the
        // picture counts as snowy.
        val line = if (range.snow > 0f) top + rise * range.snow else -1f
        var i = 0
        // Works in runs of 6 samples. Each run is drawn or skipped as a whole, judged by its first
        // sample, and consecutive runs share an endpoint, so drawn runs join up.
        while (i < SAMPLES) {
            val end = min(i + chunk, SAMPLES)
            val height = (range.base - ys[i]) / rise
            val tone = (fbm(i * 0.045f, range.seed + 9, 3) + 1f) / 2f
            // Smoothstep pushes tone toward 0 or 1. A run becomes a gap when dry is at most 0.18
            // or when it lies in the bottom 4% of the height.
            val dry = tone * tone * (3f - 2f * tone)
            if (height <= 0.04f || dry <= 0.18f) { i = end; continue }
            val snow = if (ys[i] < line) 0.5f else 1f
            // Width is 0.12% of the picture width plus up to 0.4% more with height and dryness,
            // that extra halved on snow, and the whole is varied between 0.8 and 1.2 times.
            ridge.strokeWidth = w * (0.0012f + 0.004f * height * dry * snow) *
                (0.8f + 0.4f * (fbm(i * 0.11f, range.seed + 3, 2) + 1f) / 2f)
            ridge.color = palette.ink(range.ink * (0.22f + 0.66f * height) * dry * snow, far)
            canvas.drawPath(path {
                moveTo(x(i) * w, ys[i] * h)
                for (j in i + 1..end) lineTo(x(j) * w, ys[j] * h)
            }, ridge)
            i = end
        }
    }

    /**
     * Draws 70 fibres on far ranges and 190 on near ones. Each sits at a random sample and is
     * skipped below 12% of the height, so fewer may appear.
     */
    private fun hemp(canvas: Canvas, range: Range, ys: FloatArray, w: Float, h: Float, palette: Palette, far: Boolean, rng: Random) {
        val top = ys.min()
        val rise = (range.base - top).coerceAtLeast(0.01f)
        val fibre = paint {
            stroke(1f)
            maskFilter = blur(max(0.5f, w * 0.0008f))
        }
        // Short fibres hanging from the ridge, some paper-light, most in ink.
        repeat(if (far) 70 else 190) {
            val i = rng.nextInt(SAMPLES)
            val height = (range.base - ys[i]) / rise
            if (height < 0.12f) return@repeat
            // lean is the slope across six samples, clamped at the ends of the profile. A quarter
            // of it, limited to ±0.6, tilts the fibre, plus up to ±3 px of jitter.
            val lean = (ys[min(i + 3, SAMPLES)] - ys[max(i - 3, 0)]) /
                (x(min(i + 3, SAMPLES)) - x(max(i - 3, 0)))
            val length = (0.04f + 0.13f * rng.nextFloat()) * rise * h * height
            val x0 = x(i) * w
            val y0 = ys[i] * h + rng.nextFloat() * 0.02f * h
            val bend = (lean * 0.25f).coerceIn(-0.6f, 0.6f) * length +
                (rng.nextFloat() - 0.5f) * 6f
            // Each fibre leans with the local slope.
            val arc = path {
                moveTo(x0, y0)
                quadTo(x0 + bend * 0.3f + (rng.nextFloat() - 0.5f) * 5f, y0 + length * 0.5f,
                    x0 + bend, y0 + length)
            }
            // Each fibre has a 38% chance of being paper-coloured; ink fibres are fainter on low
            // ground.
            val lit = rng.nextFloat() < 0.38f
            fibre.strokeWidth = w * (0.001f + 0.0016f * rng.nextFloat())
            fibre.color = if (lit) palette.paper(0.2f + 0.12f * rng.nextFloat())
                else palette.ink(range.ink * (0.16f + 0.22f * rng.nextFloat()) * height, far)
            canvas.drawPath(arc, fibre)
        }
    }

    // Broken bedding lines following the ridge, then hemp fibres over them.
    private fun strata(canvas: Canvas, range: Range, ys: FloatArray, w: Float, h: Float, palette: Palette, far: Boolean, rng: Random) {
        val minY = ys.min()
        val rise = (range.base - minY).coerceAtLeast(0.01f)
        val bed = paint {
            stroke(1f)
            maskFilter = blur(max(0.5f, w * 0.0008f))
        }
        // Far ranges get 3 tiers plus twice the body rounded down, so a body of 0.5 gives 4; near
        // ranges always get 6.
        val tiers = if (far) 3 + (range.body * 2).toInt() else 6
        for (beds in 1..tiers) {
            // Tiers sit at even fractions of 0.75 of the rise below the ridge, from about 0.107 to
            // 0.643 of the rise with 6 tiers. Each line follows the ridge and sinks less on low
            // ground, down to 0.6 of the tier depth at the base.
            val tierDepth = rise * (beds / (tiers + 1f)) * 0.75f
            var i = 0
            while (i < SAMPLES) {
                // Runs of 5 to 20 samples are separated by gaps of 6 to 23. A run starting below
                // 18% of the height is skipped but still uses up its run and gap draws.
                val run = 5 + rng.nextInt(16)
                val gap = 6 + rng.nextInt(18)
                val until = min(i + run, SAMPLES)
                val height = (range.base - ys[i]) / rise
                if (height > 0.18f) {
                    bed.strokeWidth = w * (0.0012f + 0.0012f * rng.nextFloat())
                    // Every third tier is a paper line instead of ink.
                    bed.color = if (beds % 3 == 0) palette.paper(0.16f)
                    else palette.ink(range.ink * 0.18f * height, far)
                    canvas.drawPath(path {
                        moveTo(x(i) * w, (ys[i] + tierDepth * (0.6f + 0.4f * height)) * h)
                        for (j in i + 1..until) {
                            lineTo(x(j) * w, (ys[j] + tierDepth * (0.6f + 0.4f * (range.base - ys[j]) / rise)) * h)
                        }
                    }, bed)
                }
                i = until + gap
            }
        }
        // hemp continues with the same generator, so its fibres depend on how many draws strata
        // used.
        hemp(canvas, range, ys, w, h, palette, far, rng)
    }

    // Dots scattered just below the ridge.
    private fun dots(canvas: Canvas, range: Range, ys: FloatArray, w: Float, h: Float, palette: Palette, far: Boolean, rng: Random) {
        // Draws up to 620 dots on near ranges and 220 on far ones, skipping any below 10% of the
        // height. The drop below the ridge is rng^2.2 * 0.16 of the height, so most dots hug the
        // ridge. Radius grows with height, and x jitters by ±3 px.
        val minY = ys.min()
        val rise = (range.base - minY).coerceAtLeast(0.01f)
        val pebble = paint { maskFilter = blur(max(0.5f, w * 0.0008f)) }
        repeat(if (far) 220 else 620) {
            val i = rng.nextInt(SAMPLES)
            val height = (range.base - ys[i]) / rise
            if (height < 0.1f) return@repeat
            val downhill = rng.nextFloat().pow(2.2f) * 0.16f * h
            val radius = w * (0.0016f + 0.0034f * rng.nextFloat()) * (0.6f + 0.6f * height)
            pebble.color = palette.ink(range.ink * (0.25f + 0.45f * rng.nextFloat()) * height, far)
            canvas.drawCircle(x(i) * w + (rng.nextFloat() - 0.5f) * 6f,
                ys[i] * h + downhill, radius, pebble)
        }
    }

    // Sheer face on the highest peak: a shadow wedge at its left flank with
    // vertical streaks, then ledge lines across its right flank.
    private fun drawSheerFace(canvas: Canvas, range: Range, ys: FloatArray, w: Float, h: Float, palette: Palette) {
        // Works on the tallest listed peak. crown is that peak's nominal top, base minus height,
        // ignoring noise and shoulders. The shadow wedge starts at the peak's left foot, is 8.5%
        // of the width wide and reaches 55% of the peak height below the crown.
        val peak = range.peaks.maxBy { it.height }
        val crown = range.base - peak.height
        val shadowLeft = (peak.x - peak.left) * w
        val shadowWidth = w * 0.085f
        val shadowRight = shadowLeft + shadowWidth
        val reach = (crown + peak.height * 0.55f) * h

        // This clip closes at the base, not at the lower floor used for the body, so the marks
        // stay above the range base.
        val silhouette = path {
            moveTo(x(0) * w, range.base * h)
            for (i in ys.indices) lineTo(x(i) * w, ys[i] * h)
            lineTo(x(SAMPLES) * w, range.base * h)
            closePath()
        }
        val rng = Random(range.seed + 47)

        canvas.save()
        canvas.clip(silhouette)

        // The shadow is ink at 0.42 on its left edge fading to the right, combined with a fade
        // from the crown down to reach.
        canvas.drawRect(shadowLeft - 2f, crown * h, shadowRight, reach, plain {
            shader = masked(
                linear(shadowLeft, 0f, shadowRight, 0f, palette.ink(0.42f), palette.ink(0f)),
                linear(0f, crown * h, 0f, reach, 0xFF000000.toInt(), 0x00000000),
            )
        })

        // Vertical streaks, darker near the edge.
        val scan = paint { maskFilter = blur(max(0.5f, w * 0.001f)) }
        repeat(30) {
            // The 1.6 power skews streaks toward the wedge's left edge, and they are darker there.
            val sx = shadowLeft + shadowWidth * rng.nextFloat().pow(1.6f)
            // Inverts x(): index = (fx + 0.04) / 1.08 * SAMPLES, clamped into the profile.
            // Example: fx 0.5 gives 240.
            val i = (((sx / w + 0.04f) / 1.08f) * SAMPLES).toInt().coerceIn(0, SAMPLES)
            // Each streak starts just under the ridge at its x, up to 20% of the way to reach, and
            // runs 30% to 100% of the remaining distance.
            val y0 = ys[i] * h + h * 0.004f + rng.nextFloat() * (reach - ys[i] * h) * 0.2f
            val length = (reach - y0) * (0.3f + 0.7f * rng.nextFloat())
            scan.color = palette.ink(0.25f + 0.35f * rng.nextFloat() * (1f - (sx - shadowLeft) / shadowWidth))
            taper(canvas, sx, y0, sx + (rng.nextFloat() - 0.5f) * w * 0.004f, y0 + length / 2,
                sx + (rng.nextFloat() - 0.5f) * w * 0.006f, y0 + length, w * (0.002f + 0.004f * rng.nextFloat()), scan)
        }

        // Ledge lines right of the summit, ink or paper, dropping further away from it.
        val tier = paint { stroke(1f); maskFilter = blur(max(0.5f, w * 0.0012f)) }
        // Ledges span from 0.03 right of the peak centre to 0.85 of its right extent, both turned
        // into sample indices the same way.
        val startX = ((peak.x + 0.03f + 0.04f) / 1.08f * SAMPLES).toInt()
        val endX = (((peak.x + peak.right * 0.85f + 0.04f) / 1.08f) * SAMPLES).toInt().coerceAtMost(SAMPLES)
        // Four ledges, each lower under the ridge: about 0.11 to 0.31 of the peak height. Within a
        // ledge the drop grows linearly to 1.5 times by endX, so the lines slope away from the
        // summit.
        for (layer in 1..4) {
            val drop = peak.height * h * (0.05f + 0.06f * layer + 0.02f * rng.nextFloat())
            // Each ledge starts up to 15 samples late and ends up to 29 early. Pieces are 10 to 35
            // samples long with gaps of 3 to 12, and each has an even chance of being ink or
            // paper.
            var i = startX + rng.nextInt(16)
            val end = endX - rng.nextInt(30)
            while (i < end - 4) {
                val until = (i + 10 + rng.nextInt(26)).coerceAtMost(end)
                tier.strokeWidth = w * (0.0014f + 0.0014f * rng.nextFloat())
                tier.color = if (rng.nextFloat() < 0.5f) palette.ink(0.10f + 0.12f * rng.nextFloat())
                else palette.paper(0.18f + 0.18f * rng.nextFloat())
                canvas.drawPath(path {
                    moveTo(x(i) * w, ys[i] * h + drop)
                    for (j in i + 1..until) lineTo(x(j) * w, ys[j] * h + drop * (1f + 0.5f * (j - startX) / (endX - startX)))
                }, tier)
                i = until + 3 + rng.nextInt(10)
            }
        }
        canvas.restore()
    }

    // Name seal with the vertical motto beside it, drawn into their own image.
    private fun drawSeal(mountain: InkMountain, width: Int, palette: Palette, faces: Faces): Image {
        // Sizes follow the width: cell is 3.6% for seal glyphs, gap 3% for motto glyphs. Example
        // at width 720 with a three-letter name: cell 25.92 gives a seal about 40.2 by 100.1 and a
        // bitmap 96 + 4 = 100 px wide; the height fits the taller column plus a gap.
        val w = width.toFloat()
        val cell = w * 0.036f
        val gap = w * 0.030f
        val letters = mountain.name.length
        val verticals = mountain.motto.length

        val sealWidth = cell * 1.55f
        val sealHeight = cell * letters * 1.12f + cell * 0.5f
        val mottoHeight = gap * verticals * 1.18f
        val bitmapWidth = (sealWidth + gap * 2.6f).toInt() + 4
        val bitmapHeight = (max(sealHeight, mottoHeight) + gap).toInt() + 4

        return layer(bitmapWidth, bitmapHeight) { canvas ->
            val left = if (mountain.sealOnLeft) 2f else bitmapWidth - sealWidth - 2f
            val motto = if (mountain.sealOnLeft) left + sealWidth + gap * 1.25f else left - gap * 1.25f

            // Vertical motto in the margin beyond the seal.
            val mottoFont = Font(faces.motto, gap)
            val mottoInk = paint { color = palette.ink(0.62f) }
            // Motto glyphs are centred on that column, with baselines 1.18 gaps apart starting one
            // gap down.
            mountain.motto.forEachIndexed { i, ch ->
                drawCentred(canvas, ch.toString(), motto, gap * (1f + i * 1.18f), mottoFont, mottoInk)
            }

            // Seal: a rounded block in the seal colour with the name in pale glyphs.
            val top = gap * 0.80f
            val block = paint { color = argb(if (palette.dark) 0.86f else 0.92f, palette.seal) }
            // A rounded block with a corner radius of 0.16 cells, a little more transparent on
            // dark paper.
            canvas.drawRRect(RRect.makeXYWH(left, top, sealWidth, sealHeight, cell * 0.16f), block)

            val sealFont = Font(faces.seal, cell)
            val wax = paint { color = argb(0.96f, 0xF6F1E7) }
            // Name glyphs are centred in the block, with baselines 1.12 cells apart.
            mountain.name.forEachIndexed { i, ch ->
                drawCentred(
                    canvas, ch.toString(),
                    left + sealWidth / 2,
                    top + cell * 0.25f + cell * (0.92f + i * 1.12f),
                    sealFont, wax,
                )
            }

            // A few pale flecks over the block.
            val pit = paint { color = argb(0.55f, 0xF6F1E7); mode = PaintMode.FILL }
            // Seeded by the name, so a given name always gets the same 14 flecks.
            val flecks = Random(mountain.name.hashCode())
            repeat(14) {
                canvas.drawCircle(
                    left + flecks.nextFloat() * sealWidth,
                    top + flecks.nextFloat() * sealHeight,
                    cell * 0.035f * (0.5f + flecks.nextFloat()),
                    pit,
                )
            }
        }
    }

    private fun drawCentred(canvas: Canvas, text: String, cx: Float, y: Float, font: Font, paint: Paint) {
        // Centres the text on cx by its measured width; y is the baseline.
        canvas.drawString(text, cx - font.measureTextWidth(text) / 2f, y, font, paint)
    }

    /**
     * Mixes the lattice index and seed with wrapping multiplications and shifts, then maps the low
     * 16 bits to -1..1: 0 gives -1 and 65535 gives 1.
     */
    private fun hash(i: Int, seed: Int): Float {
        var n = i * 374761393 + seed * 668265263
        n = (n xor (n ushr 13)) * 1274126177
        n = n xor (n ushr 16)
        return (n and 0xFFFF) / 32767.5f - 1f
    }

    /**
     * Value noise: the hashes at the integers on either side of x, blended by a smoothstep of the
     * fraction. Example: x = 2.5 gives i = 2 and s = 0.5, the midpoint of the two hashes.
     */
    private fun noise(x: Float, seed: Int): Float {
        val i = floor(x).toInt()
        val t = x - i
        val s = t * t * (3f - 2f * t)
        return hash(i, seed) + (hash(i + 1, seed) - hash(i, seed)) * s
    }

    /**
     * Sums octaves at amplitudes 0.5, 0.25 and so on and frequencies 1, 2.1, 4.41 and so on, each
     * with a seed 17 higher. It then divides by the total amplitude, 0.875 for 3 octaves, so the
     * result stays within -1..1. Every caller here passes at least two octaves.
     */
    fun fbm(x: Float, seed: Int, octaves: Int): Float {
        var total = 0f
        var amplitude = 0.5f
        var frequency = 1f
        var norm = 0f
        repeat(octaves) {
            total += amplitude * noise(x * frequency, seed + it * 17)
            norm += amplitude
            amplitude *= 0.5f
            frequency *= 2.1f
        }
        return total / norm
    }
}
