/*
 * Turns a scene's id, fields and loosely typed motion JSON into the fixed inputs an animation
 * needs: water, exclusion, mist and light polygons, a water energy and pace, a clamped cloud band,
 * four cloud banks, four pigment seeds and 48 glints per water patch. Everything is computed once
 * in the constructor from the scene and from two generators seeded with the scene seed. The
 * companion object caches one instance per scene id. It also holds the scanline span helpers that
 * waterRows chains together: sample spans, intersect, subtract and sweep edges.
 */
package cc.selnobex.kone.city

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** Per-scene motion parameters derived from a [CityScene]. */
class SceneMotion(scene: CityScene) {
    val seed: Int = Seeds.of(scene.id)
    val water: List<Polygon>
    val waterExclusions: List<Polygon>
    val waterEnergy: Double
    val waterPace: Double
    val cloudBand: Pair<Double, Double>
    val cloudExclusions: List<Polygon>
    val lightRegions: List<Polygon>
    val mist: List<Polygon>
    val cloudBanks: List<CloudBank>
    val pigments: List<Int>
    val glints: List<List<Glint>>

    init {
        val motion = scene.motion
        // The marine object is optional; when it is present, its type takes priority and its
        // exclusion polygons are added to the general water exclusions.
        val marine = motion["marine"] as? JsonObject
        water = polygons(motion["waterPolygons"])
        waterExclusions =
            polygons(motion["waterExclusions"]) +
                polygons(marine?.get("exclusionPolygons"))
        // The marine type wins over scene.waterType, and "pool" is used when neither is set. The
        // result is lowercased before lookup.
        val waterType =
            ((marine?.get("type") as? JsonPrimitive)?.contentOrNull
                ?: scene.waterType
                ?: "pool").lowercase()
        // Types not in the table fall back to pool, so "Harbor" gives (0.54, 0.72) and an unknown
        // "fjord" gives (0.075, 0.22).
        val nature = NATURES[waterType] ?: NATURES.getValue("pool")
        waterEnergy = nature.first
        waterPace = nature.second
        // Intersect the valid authored bands with the default sky band;
        // without any valid band the default is used as is.
        val candidates =
            listOfNotNull(
                scene.cloudBand,
                band(motion["cloudSkyBand"]),
            ).filter { it.second > it.first }
        // For example, a scene band (0.10, 0.20) and an authored band (0.15, 0.30) give (max 0.15,
        // min 0.20). That is then clamped to (0.15, 0.20) inside the default (0.13, 0.267).
        cloudBand =
            if (candidates.isEmpty()) Pair(0.13, 0.267) else
                Pair(candidates.maxOf { it.first }.coerceAtLeast(0.13), candidates.minOf { it.second }.coerceAtMost(0.267))
        cloudExclusions =
            scene.skyExclusions.map { region ->
                Polygon.box(region.left, region.top, region.right, region.bottom)
            } + polygons(motion["skyExclusions"])
        // Fall back to a 4x2 grid of light regions when none are declared.
        lightRegions = polygons(motion["lightRegions"]).ifEmpty {
            (0 until 8).map { i ->
                val x = 0.04 + (i % 4) * 0.23
                val y = 0.30 + (i / 4) * 0.135
                Polygon.box(x, y, x + 0.22, y + 0.125)
            }
        }
        mist = polygons(motion["mistPolygons"])
        // A separate generator keeps the cloud values independent of the glints. The arguments are
        // evaluated in the order written, so reordering them changes every bank for the same seed.
        val cloudRandom = Seeds.Random(seed xor 0x71ac49)
        cloudBanks =
            List(4) { index ->
                CloudBank(
                    offset = 0.22 + index * 0.21,
                    height = 0.39 + cloudRandom.next() * 0.35,
                    speed = 0.47 + cloudRandom.next() * 0.26,
                    depth = cloudRandom.next() * 1.9 - 0.7,
                    elevation = 0.02 + cloudRandom.next() * 0.25,
                    phase = cloudRandom.next() * (Math.PI * 2),
                    width = 0.63 + cloudRandom.next() * 0.24 + index * 0.17,
                )
            }
        // toUInt keeps the start index non-negative for negative seeds. The four picks are
        // consecutive and wrap around. For example, a start of 4 gives 173, 229, 11, 41.
        pigments =
            List(4) { index ->
                PIGMENT_SEEDS[((seed.toUInt() % PIGMENT_SEEDS.size.toUInt()).toInt() + index) %
                        PIGMENT_SEEDS.size]
            }
        val random = Seeds.Random(seed xor 0x3a9)
        // One generator is shared across all patches, so each patch's glints depend on how many
        // patches come before it. Adding or reordering water polygons changes the later glints.
        glints =
            water.map {
                List(48) {
                    Glint(
                        x = random.next(),
                        y = random.next(),
                        length = 0.012 + random.next() * 0.052,
                        phase = random.next() * (Math.PI * 2),
                        speed = 0.7 + random.next() * 0.8,
                        period = 3.8 + random.next() * 5.2,
                    )
                }
            }
    }

    /**
     * Horizontal spans of water patch [index] for each row band between [from]
     * and [to]. Each band is sampled at its widened edges, its middle and every
     * vertex level inside it; spans crossed by any edge within the band are
     * removed and [pixelX] is trimmed from both sides.
     */
    fun waterRows(
        index: Int,
        rowHeight: Double,
        pixelX: Double,
        pixelY: Double,
        from: Double = 0.0,
        to: Double = 1.0,
    ): List<WaterRow> {
        // index must be within water.indices. rowHeight must be positive, otherwise rowTop never
        // advances and the loop does not end.
        val patch = water[index]
        // Every vertex height of the patch and of the exclusions marks a place where the span
        // shape can change inside a row.
        val breakpoints = (listOf(patch) + waterExclusions)
            .flatMap { item -> item.points.map { point -> point.y } }
            .distinct()
            .sorted()
        val rows = mutableListOf<WaterRow>()
        var rowTop = maxOf(patch.top, from)
        val clipBottom = minOf(patch.bottom, to)
        // For example, take a rectangle x 0.1–0.5, y 0.6–0.8, with rowHeight 0.05, pixelX 0.001
        // and pixelY 0.002. The rows at 0.6 and 0.75 are dropped because their widened edges
        // sample outside the patch. The rows at 0.65 and 0.7 each keep (0.101, 0.499).
        while (rowTop < clipBottom) {
            val rowBottom = minOf(rowTop + rowHeight, clipBottom)
            val clipTop = rowTop - pixelY
            val clipBottomWithWave = rowBottom + pixelY
            // The row is widened by pixelY on both sides so that any vertical wave offset still
            // stays inside the water.
            val levels = mutableListOf(
                clipTop,
                (rowTop + rowBottom) / 2,
                clipBottomWithWave,
            )
            // horizontalSpans counts a vertex only on one side, so each breakpoint is also sampled
            // just above and below it. For a band 0.02 tall the margin is min(1e-7, 2e-6) = 1e-7.
            val crossingMargin = minOf(0.0000001, (clipBottomWithWave - clipTop) * 0.0001)
            for (y in breakpoints) if (y in clipTop..clipBottomWithWave) {
                levels += listOf(
                    maxOf(clipTop, y - crossingMargin),
                    y,
                    minOf(clipBottomWithWave, y + crossingMargin),
                )
            }
            // common keeps only the x ranges that are water at every sampled level. It stops early
            // once nothing is left.
            var common: List<Pair<Double, Double>>? = null
            for (y in levels) {
                val outer = horizontalSpans(patch, y)
                val inner = waterExclusions.fold(outer) { spans, exclusion ->
                    subtract(spans, horizontalSpans(exclusion, y))
                }
                common = if (common == null) inner else intersect(common, inner)
                if (common.isEmpty()) break
            }
            val visible = common.orEmpty()
            // Removing the x range swept by any patch or exclusion edge within the widened band
            // keeps fills from crossing a slanted boundary between samples.
            val swept = subtract(
                visible,
                sweptSpans(patch, clipTop, clipBottomWithWave),
            )
            // Each span is then inset by pixelX on both sides, and spans that collapse to nothing
            // are dropped.
            val fillable = waterExclusions.fold(swept) { spans, exclusion ->
                subtract(spans, sweptSpans(exclusion, clipTop, clipBottomWithWave))
            }.map { span -> span.first + pixelX to span.second - pixelX }
                .filter { it.second - it.first > 0.0000000001 }
            // Rows with nothing to fill are omitted, so the result can have vertical gaps, while
            // rowTop still advances.
            if (fillable.isNotEmpty()) rows += WaterRow(rowTop, rowBottom, fillable)
            rowTop = rowBottom
        }
        return rows
    }

    companion object {
        // Water type to (energy, pace).
        private val NATURES = mapOf(
            "sea" to (1.00 to 1.00),
            "ocean" to (1.00 to 1.00),
            "coast" to (1.00 to 1.00),
            "bay" to (1.00 to 1.00),
            "strait" to (1.00 to 1.00),
            "harbour" to (0.54 to 0.72),
            "harbor" to (0.54 to 0.72),
            "estuary" to (0.55 to 0.74),
            "river" to (0.40 to 0.65),
            "canal" to (0.18 to 0.40),
            "lake" to (0.25 to 0.46),
            "lagoon" to (0.30 to 0.50),
            "marina" to (0.20 to 0.42),
            "pool" to (0.075 to 0.22),
            "pond" to (0.075 to 0.22),
            "land" to (0.0 to 0.0),
        )
        val PIGMENT_SEEDS = listOf(11, 41, 83, 131, 173, 229)

        /**
         * Keyed only by scene id. A later scene with the same id gets the first instance, even if
         * its motion data differ.
         */
        private val cache =
            HashMap<String, SceneMotion>()

        fun of(scene: CityScene): SceneMotion =
            synchronized(cache) { cache.getOrPut(scene.id) { SceneMotion(scene) } }

        /**
         * Expects an array of polygons, each an array of [x, y] pairs. A single vertex with
         * non-numeric parts, a wrong count or a value outside 0..1 discards its whole polygon, as
         * does having fewer than three vertices. A missing or non-array value gives an empty list.
         */
        fun polygons(value: JsonElement?): List<Polygon> =
            (value as? JsonArray).orEmpty().mapNotNull { region ->
                val polygon =
                    (region as? JsonArray)?.map { vertex ->
                        val coordinates =
                            (vertex as? JsonArray)?.mapNotNull {
                                (it as? JsonPrimitive)?.doubleOrNull
                            } ?: return@mapNotNull null
                        // This return leaves the outer mapNotNull lambda, not just the vertex map,
                        // so the polygon is dropped.
                        if (coordinates.size != 2 || coordinates.any { it !in 0.0..1.0 }) return@mapNotNull null
                        Point(coordinates[0], coordinates[1])
                    } ?: return@mapNotNull null
                if (polygon.size < 3) null else Polygon(polygon)
            }

        /**
         * Yields a pair only when exactly two numeric entries exist. Order is not checked here;
         * the constructor discards bands whose end is not past their start.
         */
        private fun band(value: JsonElement?): Pair<Double, Double>? {
            val numbers = (value as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.doubleOrNull
            }
            return if (numbers?.size == 2) Pair(numbers[0], numbers[1]) else null
        }

        /**
         * Scanline fill: it collects the x where each edge crosses y, sorts them and pairs them up
         * as inside spans. For a rectangle x 0.2–0.6, y 0.3–0.5, y = 0.4 gives [(0.2, 0.6)]. y =
         * 0.5 gives nothing, because the bottom height is excluded.
         */
        fun horizontalSpans(polygon: Polygon, y: Double): List<Pair<Double, Double>> {
            val crossings = mutableListOf<Double>()
            var previous = polygon.points.lastOrNull() ?: return emptyList()
            for (current in polygon.points) {
                // The rule is half-open: an edge counts when y is at its lower end but not its
                // upper end. So a shared vertex adds one crossing, and horizontal edges add none.
                if ((previous.y <= y && y < current.y) || (current.y <= y && y < previous.y)) {
                    crossings += previous.x + (y - previous.y) * (current.x - previous.x) / (current.y - previous.y)
                }
                previous = current
            }
            crossings.sort()
            return buildList {
                // Crossings pair as (0,1), (2,3) and so on. With an odd count the last one is left
                // unpaired, and with none the range is empty.
                for (index in 0 until crossings.lastIndex step 2) {
                    val span = crossings[index] to crossings[index + 1]
                    if (span.second - span.first > 0.0000000001) add(span)
                }
            }
        }

        /**
         * Both inputs must be sorted and non-overlapping. For example, [(0,2), (3,5)] against
         * [(1,4)] gives [(1,2), (3,4)]. Whichever span ends first is advanced.
         */
        fun intersect(
            left: List<Pair<Double, Double>>,
            right: List<Pair<Double, Double>>,
        ): List<Pair<Double, Double>> {
            val result = mutableListOf<Pair<Double, Double>>()
            var leftIndex = 0
            var rightIndex = 0
            while (leftIndex < left.size && rightIndex < right.size) {
                val start = maxOf(left[leftIndex].first, right[rightIndex].first)
                val end = minOf(left[leftIndex].second, right[rightIndex].second)
                if (end - start > 0.0000000001) result += start to end
                if (left[leftIndex].second < right[rightIndex].second) leftIndex++ else rightIndex++
            }
            return result
        }

        /**
         * Cuts must be sorted by start but may overlap, since the cursor only moves forward. For
         * example, (0,10) minus (2,3), (2.5,4), (8,12) gives (0,2), (4,8).
         */
        fun subtract(
            spans: List<Pair<Double, Double>>,
            cuts: List<Pair<Double, Double>>,
        ): List<Pair<Double, Double>> = buildList {
            for ((left, right) in spans) {
                var cursor = left
                for ((cutLeft, cutRight) in cuts) {
                    // A cut that only touches the cursor or the right end removes nothing.
                    if (cutRight <= cursor || cutLeft >= right) continue
                    if (cutLeft > cursor) add(cursor to minOf(cutLeft, right))
                    cursor = maxOf(cursor, cutRight)
                    if (cursor >= right) break
                }
                if (cursor < right) add(cursor to right)
            }
        }

        /**
         * For each edge, gives the x range covered by the part of that edge lying between low and
         * high. A horizontal edge inside the band contributes its full width.
         */
        fun sweptSpans(
            polygon: Polygon,
            low: Double,
            high: Double,
        ): List<Pair<Double, Double>> {
            val spans = mutableListOf<Pair<Double, Double>>()
            var previous = polygon.points.lastOrNull() ?: return emptyList()
            for (current in polygon.points) {
                if (previous.y == current.y) {
                    if (previous.y in low..high) {
                        spans += minOf(previous.x, current.x) to maxOf(previous.x, current.x)
                    }
                } else {
                    val intervalTop = maxOf(low, minOf(previous.y, current.y))
                    val intervalBottom = minOf(high, maxOf(previous.y, current.y))
                    // An edge touching the band at one height still adds a zero-width span. In
                    // subtract this can split a span at that x but removes no width.
                    if (!(intervalBottom < intervalTop)) {
                        val left = previous.x + (intervalTop - previous.y) * (current.x - previous.x) / (current.y - previous.y)
                        val right = previous.x + (intervalBottom - previous.y) * (current.x - previous.x) / (current.y - previous.y)
                        spans += minOf(left, right) to maxOf(left, right)
                    }
                }
                previous = current
            }
            // Sorting by start is what subtract relies on to walk the cuts in one pass.
            return spans.sortedWith(compareBy({ it.first }, { it.second }))
        }
    }
}
