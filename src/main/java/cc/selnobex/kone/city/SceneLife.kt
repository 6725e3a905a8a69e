/*
 * Turns a scene's JSON life map into typed ambient elements (trees, glass facades, shorelines,
 * eaves, accent lights, water jets, wheels, wind grounds, heat shimmer) plus moving vehicle and
 * walker errands, then places those errands in time. The init block parses each list with local
 * helpers that drop malformed entries, fill defaults and clamp ranges. Routes are then kept only
 * if their sampled envelope stays inside the road or plaza polygons, and failures are recorded in
 * rejected. At draw time, position maps a clock time to a point on a route via along. Instances
 * are cached per scene id through of.
 */
package cc.selnobex.kone.city

import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** Reviewed life map of a scene. Vehicles only use roads; walkers only use plazas. */
class SceneLife(scene: CityScene) {
    val water: List<Polygon>
    /**
     * Concatenation of the occlusion, water-exclusion and island polygons, so occluders also mask
     * water.
     */
    val waterExclusions: List<Polygon>
    val trees: List<Tree>
    val facades: List<Facade>
    val shores: List<Shore>
    val eaves: List<Eave>
    val accents: List<Accent>
    val jets: List<Jet>
    val wheels: List<Wheel>
    val grounds: List<Ground>
    val heats: List<Heat>
    val roads: List<Polygon>
    val plazas: List<Polygon>
    /**
     * Same occlusion polygons that feed waterExclusions; position uses them to hide a moving
     * errand whose point falls inside one.
     */
    val hidden: List<Polygon>
    val traffic: List<Errand>
    val walkers: List<Errand>
    /**
     * Pairs of errand id (null when the JSON had none) and the reason the route was dropped by the
     * envelope check.
     */
    val rejected = mutableListOf<Pair<String?, String>>()
    /**
     * True whenever the scene carries any life data, even if every entry in it failed to parse.
     */
    val reviewed = !scene.life.isEmpty()

    init {
        fun objects(key: String) = (scene.life[key] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        fun polygons(key: String) = SceneMotion.polygons(scene.life[key])
        fun point(json: JsonElement?): Point? {
            val a = json as? JsonArray ?: return null
            val values = a.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
            // A point needs exactly two numeric entries, both within 0..1; anything else yields
            // null.
            return values.takeIf { it.size == 2 && it.all { v -> v in 0.0..1.0 } }?.let { Point(it[0], it[1]) }
        }
        fun point(o: JsonObject, key: String) = point(o[key])
        // The magnitude test is false for NaN and for both infinities, so only finite numbers
        // pass.
        fun number(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.doubleOrNull?.takeIf { abs(it) <= Double.MAX_VALUE }
        fun text(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.contentOrNull
        // Channels are clamped to 0..255 and truncated, so 300.7 becomes 255 and 12.9 becomes 12.
        fun color(o: JsonObject, key: String) = (o[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
            ?.takeIf { it.size == 3 }?.map { it.coerceIn(0.0, 255.0).toInt() }?.let { Triple(it[0], it[1], it[2]) }
        // Wraps a single element so the shared polygon parser can be reused, then keeps its first
        // result.
        fun polygon(json: JsonElement?) = SceneMotion.polygons(JsonArray(listOfNotNull(json))).firstOrNull()

        water = polygons("waterPolygons")
        waterExclusions = polygons("occlusionPolygons") + polygons("waterExclusions") + polygons("islandPolygons")
        trees = objects("trees").mapNotNull { t ->
            Tree(point(t, "center") ?: return@mapNotNull null, number(t, "rx")?.takeIf { it > 0.0 } ?: return@mapNotNull null,
                number(t, "ry")?.takeIf { it > 0.0 } ?: return@mapNotNull null, text(t, "kind"),
                number(t, "phase"), number(t, "period"), (number(t, "gain") ?: 1.0).coerceIn(0.2, 2.0))
        }
        // Entries may be a bare polygon array, which gets default timing and gain 1.0, or an
        // object whose polygon field is required.
        facades = (scene.life["glassFacades"] as? JsonArray).orEmpty().mapNotNull { v ->
            when (v) {
                is JsonArray -> polygon(v)?.let { Facade(it, null, null, 1.0) }
                is JsonObject -> Facade(polygon(v["polygon"]) ?: return@mapNotNull null, number(v, "period"), number(v, "phase"), (number(v, "gain") ?: 1.0).coerceIn(0.2, 2.0))
                else -> null
            }
        }
        shores = objects("shorelines").mapNotNull { s ->
            Shore(
                polygon(s["waterPolygon"]) ?: return@mapNotNull null,
                (s["points"] as? JsonArray)?.map { point(it) ?: return@mapNotNull null }?.takeIf { it.size >= 2 } ?: return@mapNotNull null,
                (s["flow"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }.takeIf { it.size == 2 }?.let { it[0] to it[1] } ?: (0.0 to 1.0),
                number(s, "period"), number(s, "phase") ?: 0.0, (number(s, "gain") ?: 1.0).coerceIn(0.2, 1.8),
                number(s, "reach")?.takeIf { it != 0.0 } ?: 0.006,
                polygon(s["shallowPolygon"]))
        }
        eaves = objects("eaves").mapNotNull { e ->
            Eave(point(e, "a") ?: return@mapNotNull null, point(e, "b") ?: return@mapNotNull null,
                number(e, "fall")?.takeIf { it != 0.0 } ?: 0.008)
        }
        accents = objects("accentLights").mapNotNull { light ->
            Accent(polygon(light["polygon"]) ?: return@mapNotNull null, color(light, "color") ?: Triple(247, 208, 155),
                number(light, "period"), number(light, "phase"), (number(light, "power") ?: 0.7).coerceIn(0.1, 1.5))
        }
        jets = objects("waterJets").mapNotNull { j ->
            val base = point(j, "base") ?: return@mapNotNull null
            val top = point(j, "top") ?: return@mapNotNull null
            // A jet is dropped unless base.y is strictly greater than top.y.
            if (base.y <= top.y) return@mapNotNull null
            // Zero spread falls back to 0.01 before clamping, while a negative spread clamps up to
            // 0.001; period behaves the same way, with a negative value clamping to 2.0.
            Jet(base, top, (number(j, "spread")?.takeIf { it != 0.0 } ?: 0.01).coerceIn(0.001, 0.04),
                polygon(j["clipPolygon"]), (number(j, "period")?.takeIf { it != 0.0 } ?: 4.8).coerceIn(2.0, 12.0),
                (number(j, "power") ?: 1.0).coerceIn(0.2, 2.0))
        }
        wheels = objects("wheels").mapNotNull { w ->
            Wheel(point(w, "center") ?: return@mapNotNull null, number(w, "rx")?.takeIf { it > 0.0 } ?: return@mapNotNull null,
                number(w, "ry")?.takeIf { it > 0.0 } ?: return@mapNotNull null, color(w, "color"),
                (number(w, "period")?.takeIf { it != 0.0 } ?: 100.0).coerceIn(45.0, 240.0), number(w, "phase") ?: 0.0)
        }
        grounds = objects("dryWind").mapNotNull { g ->
            Ground(polygon(g["polygon"]) ?: return@mapNotNull null, text(g, "kind")?.takeIf { it == "sand" || it == "grass" } ?: return@mapNotNull null,
                number(g, "period"), number(g, "phase"), (number(g, "gain") ?: 1.0).coerceIn(0.1, 2.0),
                (g["flow"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }.takeIf { it.size == 2 }?.let { it[0] to it[1] } ?: (1.0 to 0.0))
        }
        heats = objects("heatShimmer").mapNotNull { h ->
            Heat(polygon(h["polygon"]) ?: return@mapNotNull null, (number(h, "period")?.takeIf { it != 0.0 } ?: 5.0).coerceIn(2.0, 20.0),
                (number(h, "gain") ?: 1.0).coerceIn(0.1, 1.8), number(h, "minTemperature") ?: 22.0)
        }
        roads = polygons("roads")
        plazas = polygons("walkPolygons")
        hidden = polygons("occlusionPolygons")

        fun errand(o: JsonObject): Errand? {
            // The return inside map leaves errand itself, so any bad point discards the whole
            // route.
            val points = (o["points"] as? JsonArray)?.map { point(it) ?: return null }?.takeIf { it.size >= 2 } ?: return null
            val period = number(o, "period")?.takeIf { it != 0.0 } ?: 42.0
            return Errand(text(o, "id"), points, number(o, "size")?.takeIf { it != 0.0 } ?: 0.007,
                number(o, "height")?.takeIf { it != 0.0 } ?: 0.004, period,
                number(o, "travel")?.takeIf { it != 0.0 } ?: period * 0.8, number(o, "phase") ?: 0.0, text(o, "color"))
        }

        val aspect = scene.crop.aspect
        // Every probe of the route's envelope, sampled along the whole path, must lie inside some polygon.
        fun safe(route: Errand, polygons: List<Polygon>, pedestrian: Boolean): Boolean {
            // With no polygons, every route fails and is rejected.
            if (polygons.isEmpty()) return false
            // For a vehicle of default size 0.007, hypot(0.0035, 0.00119) is about 0.0037, which
            // beats the 0.0012 floor.
            val half = if (pedestrian) 0.0018 else maxOf(0.0012, hypot(route.size / 2, route.size * 0.17))
            // Pedestrians are probed upward by 1.3 times their height (default 0.004 gives
            // -0.0052) and barely below the foot; vehicles get a box whose vertical extent is
            // scaled by the crop aspect.
            val top = if (pedestrian) -route.height * 1.3 else -half * aspect
            val bottom = if (pedestrian) 0.0003 else half * aspect
            // 101 evenly spaced samples, each with four corner probes plus the centre; each probe
            // may lie in a different polygon.
            return (0..100).all { along(route.points, it / 100.0).let { p ->
                listOf(-half to top, half to top, half to bottom, -half to bottom, 0.0 to 0.0)
                    .all { (dx, dy) -> polygons.any { polygon -> polygon.contains(Point(p.x + dx, p.y + dy)) } }
            } }
        }

        traffic = objects("traffic").mapNotNull(::errand).filter { safe(it, roads, false).also { ok -> if (!ok) rejected += it.id to "vehicle envelope outside reviewed road" } }
        walkers = objects("walkers").mapNotNull(::errand).filter { safe(it, plazas, true).also { ok -> if (!ok) rejected += it.id to "pedestrian envelope outside reviewed plaza" } }
    }

    /**
     * dx and dy hold the raw vector of the current segment, not a unit direction.
     */
    class Going(val x: Double, val y: Double, val dx: Double, val dy: Double, val progress: Double, val fade: Double)

    fun position(route: Errand, time: Double): Going? {
        /**
         * The double modulo keeps the phase in 0 until period even for negative time: with period
         * 42, phase 0.25 and time -20, the value is -9.5 % 42 + 42 = 32.5.
         */
        val phase = ((time + route.phase * route.period) % route.period + route.period) % route.period
        /**
         * Returns null during the idle part of the cycle, after travel seconds have elapsed.
         */
        if (phase >= route.travel) return null
        val progress = phase / route.travel
        /**
         * The two smooth windows cover the first and last 5.5% of progress.
         */
        val fade = smooth(0.0, 0.055, progress) * (1 - smooth(0.945, 1.0, progress))
        val p = along(route.points, progress)
        /**
         * Only the route point is tested against the occluders, not the envelope.
         */
        return if (hidden.any { it.contains(Point(p.x, p.y)) }) null else Going(p.x, p.y, p.dx, p.dy, progress, fade)
    }

    companion object {
        private val cache = HashMap<String, SceneLife>()
        /**
         * Built once per scene id under the cache lock; later calls with the same id return that
         * instance whatever the scene now contains.
         */
        fun of(scene: CityScene) = synchronized(cache) { cache.getOrPut(scene.id) { SceneLife(scene) } }

        /**
         * Needs at least two points, since it indexes points[i + 1] and lengths[i]; errand
         * guarantees this for every parsed route.
         */
        fun along(points: List<Point>, phase: Double): Going {
            val lengths = (1 until points.size).map { hypot(points[it].x - points[it - 1].x, points[it].y - points[it - 1].y) }
            var remaining = phase.unit() * lengths.sum()
            var i = 0
            // The walk stops at the last segment, so any leftover distance makes f exceed 1 there
            // rather than overflow the list. Example: with segments 0.3 and 0.4 and remaining
            // 0.35, it skips the first, leaving 0.05 on the second (f = 0.125).
            while (i < lengths.lastIndex && remaining > lengths[i]) { remaining -= lengths[i]; i++ }
            val a = points[i]; val b = points[i + 1]
            // A zero-length segment yields its start point instead of dividing by zero.
            val f = if (lengths[i] != 0.0) remaining / lengths[i] else 0.0
            return Going(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f, b.x - a.x, b.y - a.y, phase, 1.0)
        }
    }
}
