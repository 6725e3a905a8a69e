/*
 * Stores a polygon with its axis-aligned bounds, computed once at construction, and tests point
 * containment by even-odd ray casting. minOf and maxOf throw on an empty point list.
 */
package cc.selnobex.kone.city

class Polygon(val points: List<Point>) {
    val left = points.minOf { it.x }
    val right = points.maxOf { it.x }
    val top = points.minOf { it.y }
    val bottom = points.maxOf { it.y }

    // Even-odd ray casting test.
    fun contains(p: Point): Boolean {
        var hit = false
        var j = points.lastIndex
        for (i in points.indices) {
            val a = points[i]
            val b = points[j]
            // Only edges that straddle p.y count, which also keeps b.y - a.y from being zero.
            if (a.y > p.y != b.y > p.y && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) hit = !hit
            j = i
        }
        return hit
    }

    companion object {
        fun box(left: Double, top: Double, right: Double, bottom: Double) =
            Polygon(listOf(Point(left, top), Point(right, top), Point(right, bottom), Point(left, bottom)))
    }
}
