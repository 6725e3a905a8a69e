/*
 * Builds the animated marine layer of a city scene from the scene's motion JSON: wave marks
 * scattered over water polygons, bird flocks inside a clamped flight box, wind direction and
 * validated boat routes. All random values come from one generator seeded from the scene id, drawn
 * in a fixed order (waves first, then flocks, then birds), so a given scene always gets the same
 * layout. Route validation draws no random numbers and runs last, using the finished water and
 * exclusion polygons to sweep each vessel footprint along its path. Instances are built through
 * the companion cache, which keeps one per scene id.
 */
package cc.selnobex.kone.city

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Marine motion for a city scene: wave marks on the water, boat routes and scripted
 * birds, all drawn from one seeded random stream. Routes that fail validation are
 * recorded in [rejected] with a reason.
 */
class SceneMarine(scene: CityScene, motion: SceneMotion) {
    /**
     * Shared motion for up to three birds: each bird offsets its phase and lane from these values
     * and copies the period and direction.
     */
    class Flock(val phase: Double, val lane: Double, val period: Double, val direction: Int)

    val water: List<Polygon> = motion.water
    val exclusions: List<Polygon>
    val routes: List<BoatRoute>
    /**
     * Each entry pairs a route id (or the generated "route-N") with the reason it was dropped;
     * routes() appends in JSON order.
     */
    val rejected: MutableList<Pair<String, String>> = mutableListOf()

    val waves: List<List<WaveMark>>
    val birds: List<Bird>
    val flight: Box
    val skyExclusions: List<Polygon> = motion.cloudExclusions
    val windX: Double
    val windY: Double

    val type: String?
    val style: WaterStyle?
    val seed: Double

    init {
        val mot = scene.motion
        val marine = mot["marine"] as? JsonObject
        exclusions = SceneMotion.polygons(marine?.get("exclusionPolygons"))
        val t = (marine?.get("type") as? JsonPrimitive)?.contentOrNull
        type = if (t != null && STYLES.containsKey(t)) t else null
        style = type?.let { STYLES[it] }

        // Hashes the id by multiplying the running value, wrapped to 32 bits, by 31 and adding
        // each character code; for id "a" this gives 437 * 31 + 97 = 13644.
        seed = scene.id.fold(437.0) { h, c -> (int32(h) * 31).toDouble() + c.code }
        val rng = Seeds.Random(int32(seed))

        // Any change to how many rng.next() calls happen here shifts every later bird value for
        // the same scene.
        waves = water.map { area ->
            val st = style ?: return@map emptyList<WaveMark>()
            val out = mutableListOf<WaveMark>()
            // Samples points in the polygon's bounding box and drops those outside it or inside an
            // exclusion; the guard caps attempts at 35 times the target, so a thin or heavily
            // excluded area can end with fewer marks.
            var guard = 0
            while (out.size < st.count && guard < st.count * 35) {
                guard++
                val x = area.left + rng.next() * (area.right - area.left)
                val y = area.top + rng.next() * (area.bottom - area.top)
                val p = Point(x, y)
                if (!area.contains(p) || exclusions.any { it.contains(p) }) continue
                out.add(
                    WaveMark(
                        x, y,
                        rng.next() * 2 * PI,
                        0.48 + rng.next() * 0.72,
                        0.010 + rng.next() * (0.014 + 0.045 * st.scale),
                        rng.next() < st.crest,
                        0.45 + rng.next() * 0.55,
                        rng.next(),
                        0.6 + rng.next() * 1.4,
                        rng.next() * 2 * PI,
                        out.size % 3,
                        rng.next(),
                    ),
                )
            }
            out
        }

        // A "birds" object under marine wins over one at the motion root; birds are switched off
        // only by a literal false at either place.
        val birdMarine = (marine?.get("birds") as? JsonObject)
            ?: (mot["birds"] as? JsonObject)
        val disabled = (marine?.get("birds") as? JsonPrimitive)?.booleanOrNull == false ||
            (mot["birds"] as? JsonPrimitive)?.booleanOrNull == false
        val skyBand = (birdMarine?.get("skyBand") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
            ?.takeIf { it.size == 2 }
        // Without a two-number skyBand the band is 0.16 to 0.255; the lower edge is clamped to
        // 0.145..0.255 and the upper to 0.16..0.275, then never below the lower.
        val minY = skyBand?.let { minOf(it[0], it[1]).coerceIn(0.145, 0.255) } ?: 0.16
        val maxY = (skyBand?.let { maxOf(it[0], it[1]).coerceIn(0.16, 0.275) } ?: 0.255)
            .coerceAtLeast(minY)
        // An explicit count is rounded with jsRound; otherwise busier water types default to 5
        // birds and every other type, including none, to 3.
        val birdCount = if (disabled) 0 else (birdMarine?.get("count") as? JsonPrimitive)?.doubleOrNull?.let { jsRound(it) }
            ?: if (type in listOf("harbour", "bay", "strait", "lagoon", "marina")) 5 else 3
        val safeCount = birdCount.coerceIn(0, 10)
        // Birds are grouped three per flock, so 5 birds make 2 flocks: indices 0 to 2 share flock
        // 0, and 3 and 4 share flock 1.
        val flockTotal = ceil(safeCount / 3.0).toInt()
        val flocks = (0 until flockTotal).map {
            Flock(
                rng.next(), 0.15 + rng.next() * 0.50, 49 + rng.next() * 19.0,
                if (rng.next() < 0.27) -1 else 1,
            )
        }
        birds = (0 until safeCount).map { index ->
            val flock = flocks[index / 3]
            val member = index % 3
            // Each follower trails the leader by 0.036 of a cycle plus jitter, wrapped back into
            // one cycle.
            val leader = (flock.phase + member * 0.036 + rng.next() * 0.009) % 1.0
            Bird(
                leader, unit(flock.lane + member * 0.065 + rng.next() * 0.020),
                0.006 + rng.next() * 0.0065, flock.period,
                rng.next() * 2 * PI, index, flock.direction,
                4.1 + rng.next() * 3.8, 0.16 + rng.next() * 0.15,
                5.2 + rng.next() * 2.4, 0.08 + rng.next() * 0.12,
            )
        }
        val sky = scene.skySafe
        val cloudBand = scene.cloudBand
        // A scene cloud band replaces the skyBand range; the vertical limits are then narrowed to
        // both that range and the sky-safe box, and still kept inside minY..maxY.
        val (skyMin, skyMax) = cloudBand ?: (minY to maxY)
        flight = Box(
            unit(sky.left), unit(sky.right),
            max(minY, max(min(skyMin, skyMax), unit(sky.top))),
            min(maxY, min(max(skyMin, skyMax), unit(sky.bottom))),
        )
        val wind = (marine?.get("windScreen") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
        // Only the sign of the horizontal wind is kept, with zero or absence meaning 1; the
        // vertical component keeps its value within ±0.35 and defaults to -0.08.
        windX = wind?.getOrNull(0)?.let { v -> if (v == 0.0) 1.0 else kotlin.math.sign(v) } ?: 1.0
        windY = wind?.getOrNull(1)?.coerceIn(-0.35, 0.35) ?: -0.08
        routes = routes(marine, scene.crop.aspect)
    }

    /**
     * Treats (x, y) as the centre of a rectangle with half extents mx and my; it passes only when
     * one water polygon holds all four corners with no edge crossing the rectangle, and no
     * exclusion holds a corner or touches it.
     */
    private fun safe(x: Double, y: Double, mx: Double, my: Double): Boolean {
        val left = x - mx
        val top = y - my
        val right = x + mx
        val bottom = y + my
        val corners = listOf(
            Point(left, top),
            Point(right, top),
            Point(right, bottom),
            Point(left, bottom),
        )
        return water.any { area ->
            corners.all(area::contains) && !touches(area, left, top, right, bottom)
        } && !exclusions.any { obstacle ->
            corners.any(obstacle::contains) || touches(obstacle, left, top, right, bottom)
        }
    }

    /**
     * Checks run in a fixed order, so each rejected route records only the first failure:
     * malformed points, unknown kind, sailboat on narrow water, zero length, then footprint
     * outside the water.
     */
    private fun routes(marine: JsonObject?, aspect: Double): List<BoatRoute> {
        if (marine == null || aspect <= 0) return emptyList()
        val out = mutableListOf<BoatRoute>()
        val raw = (marine["routes"] as? JsonArray) ?: emptyList()
        for ((index, value) in raw.withIndex()) {
            val item = value as? JsonObject
            val id = (item?.get("id") as? JsonPrimitive)?.contentOrNull ?: "route-${index + 1}"
            val points = (item?.get("points") as? JsonArray)
                ?.map { rawPoint ->
                    val pair = (rawPoint as? JsonArray)
                        ?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                    // One malformed point nulls its slot, and the null check below then rejects
                    // the whole route.
                    if (pair?.size == 2 && pair.all { it in 0.0..1.0 }) Point(pair[0], pair[1]) else null
                }
            if (item == null || points == null || points.size < 2 || points.any { it == null }) {
                reject(id, "invalid-points")
                continue
            }
            val kind = (item["kind"] as? JsonPrimitive)?.contentOrNull
            if (kind == null || kind !in BoatRoute.PACE) {
                reject(id, "unsupported-vessel"); continue
            }
            if (type in listOf("river", "canal", "marina") && kind == "sailboat") {
                reject(id, "sailboat-disallowed-on-city-river"); continue
            }
            val width = (number(item, "width") ?: 0.028).coerceIn(0.009, 0.065)
            val duration = (number(item, "duration") ?: 100.0).coerceIn(35.0, 600.0)
            // Wraps any phase into 0..1; for example -0.25 becomes 0.75.
            val phase = ((number(item, "phase") ?: 0.0) % 1.0 + 1.0) % 1.0
            val nightRaw = (item["night"] as? JsonPrimitive)?.booleanOrNull
            // Motor kinds are lit by default unless night is explicitly false; other kinds are lit
            // only when it is explicitly true.
            val night = nightRaw == true || (kind in BoatRoute.MOTOR && nightRaw != false)
            val controlPoints = points.filterNotNull()
            val expanded = mutableListOf<Point>()
            // Rounds each interior corner of a yacht route: the path stops 20% of the way back
            // toward the previous point, then follows 16 steps of a quadratic curve bent toward
            // the corner, ending 20% toward the next point.
            if (kind == "yacht" && controlPoints.size > 2) {
                expanded.add(controlPoints.first())
                for (i in 1 until controlPoints.lastIndex) {
                    val previous = controlPoints[i - 1]
                    val corner = controlPoints[i]
                    val next = controlPoints[i + 1]
                    val inX = corner.x + (previous.x - corner.x) * 0.2
                    val inY = corner.y + (previous.y - corner.y) * 0.2
                    val outX = corner.x + (next.x - corner.x) * 0.2
                    val outY = corner.y + (next.y - corner.y) * 0.2
                    expanded.add(Point(inX, inY))
                    for (step in 1..16) {
                        val u = step / 16.0
                        val inverse = 1 - u
                        expanded.add(
                            Point(
                                inverse * inverse * inX + 2 * inverse * u * corner.x +
                                    u * u * outX,
                                inverse * inverse * inY + 2 * inverse * u * corner.y +
                                    u * u * outY,
                            ),
                        )
                    }
                }
                expanded.add(controlPoints.last())
            } else expanded.addAll(controlPoints)
            val segments = mutableListOf<Segment>()
            var length = 0.0
            for (i in 1 until expanded.size) {
                val a = expanded[i - 1]
                val b = expanded[i]
                val dx = b.x - a.x
                // Dividing the vertical delta by the aspect ratio puts lengths in horizontal
                // units, so a route's duration covers the same on-screen distance either way.
                val dy = (b.y - a.y) / aspect
                val segmentLength = kotlin.math.hypot(dx, dy)
                // Near-zero segments are skipped so the direction division below never divides by
                // zero; the cumulative start and end let a route fraction be mapped to one
                // segment.
                if (segmentLength < 0.00001) continue
                segments.add(
                    Segment(a, b, segmentLength, length, length + segmentLength, dx / segmentLength, dy / segmentLength),
                )
                length += segmentLength
            }
            if (length == 0.0) {
                reject(id, "zero-length"); continue
            }
            val route = BoatRoute(id, kind, width, duration, phase, night, segments, length)
            val (lengthRatio, beamRatio) = when (kind) {
                "gondola", "rowboat" -> 0.87 to 0.85
                "sailboat" -> 0.72 to 1.16
                else -> 0.66 to 0.66
            }
            val halfX = width * lengthRatio + 0.0008
            val halfY = (width * beamRatio + 0.0008) * aspect
            // Checks the footprint at least every 0.0015 units, or every fifth of the width if
            // smaller; a 0.3-long route 0.028 wide gives 200 steps, tested at 201 points including
            // both ends.
            val samples = ceil(length / min(0.0015, width / 5)).toInt()
            var accepted = true
            for (sample in 0..samples) {
                val point = route.at(sample.toDouble() / samples)
                if (!safe(point.x, point.y, halfX, halfY)) {
                    accepted = false
                    break
                }
            }
            if (accepted) out.add(route) else reject(id, "vessel-bounds-outside-reviewed-water")
        }
        return out
    }

    private fun reject(id: String, reason: String) {
        rejected.add(id to reason)
    }

    /**
     * A zero is treated like a missing value, so width 0 falls back to the 0.028 default.
     */
    private fun number(item: JsonObject, key: String): Double? =
        (item[key] as? JsonPrimitive)?.doubleOrNull?.takeIf { it != 0.0 }

    companion object {
        val STYLES: Map<String, WaterStyle> = mapOf(
            "lake" to WaterStyle(64, 0.16, 0.0, 0.58, 0.0038, 0.38, 1.1),
            "bay" to WaterStyle(132, 1.0, 0.32, 1.0, 0.008, 0.9, 1.2),
            "coast" to WaterStyle(112, 0.72, 0.15, 0.88, 0.007, 0.76, 1.15),
            "strait" to WaterStyle(96, 0.85, 0.2, 1.08, 0.01, 0.8, 1.4),
            "harbour" to WaterStyle(84, 0.65, 0.06, 0.7, 0.0048, 0.62, 1.0),
            "lagoon" to WaterStyle(60, 0.46, 0.0, 0.52, 0.003, 0.38, 1.15),
            "marina" to WaterStyle(48, 0.25, 0.0, 0.5, 0.0028, 0.3, 0.9),
            "river" to WaterStyle(64, 0.24, 0.0, 0.84, 0.0075, 0.46, 1.45),
            "canal" to WaterStyle(40, 0.12, 0.0, 0.42, 0.0022, 0.22, 0.9),
        )

        /** True when a polygon vertex lies inside the rectangle or an edge crosses its sides. */
        fun touches(
            polygon: Polygon,
            left: Double,
            top: Double,
            right: Double,
            bottom: Double,
        ): Boolean {
            // Starting from the last vertex makes the loop also test the closing edge back to the
            // first vertex.
            var previous = polygon.points.lastOrNull() ?: return false
            for (point in polygon.points) {
                fun inside(value: Point) =
                    value.x in left..right && value.y in top..bottom
                if (inside(previous) || inside(point)) return true
                val dx = point.x - previous.x
                val dy = point.y - previous.y
                for (x in doubleArrayOf(left, right)) {
                    // A vertical edge gets u = -1, which fails the range check, so only the
                    // horizontal sides can register its crossing.
                    val u = if (dx == 0.0) -1.0 else (x - previous.x) / dx
                    if (u in 0.0..1.0 && previous.y + u * dy in top..bottom) return true
                }
                for (y in doubleArrayOf(top, bottom)) {
                    val u = if (dy == 0.0) -1.0 else (y - previous.y) / dy
                    if (u in 0.0..1.0 && previous.x + u * dx in left..right) return true
                }
                previous = point
            }
            return false
        }

        /**
         * Goes through Long so a large double truncates and then keeps its low 32 bits.
         */
        fun int32(value: Double): Int = value.toLong().toInt()

        private val cache = HashMap<String, SceneMarine>()
        /**
         * The first instance built for an id is reused for all later scenes with that id; the lock
         * serialises the lookup and construction.
         */
        fun of(scene: CityScene): SceneMarine =
            synchronized(cache) {
                cache.getOrPut(scene.id) { SceneMarine(scene, SceneMotion.of(scene)) }
            }
    }
}
