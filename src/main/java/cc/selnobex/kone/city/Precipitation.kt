package cc.selnobex.kone.city

/** A scene's rain drops, snow flakes and rain rings on its water, drawn once from its seed;
 *  weather decides how many of them show. */
class Precipitation(val drops: List<Drop>, val flakes: List<Flake>, val rings: List<Ring>) {
    /** A ring on the water where a drop lands. */
    class Ring(val x: Double, val y: Double, val phase: Double, val period: Double, val scale: Double)

    companion object {
        private val cache = HashMap<String, Precipitation>()

        fun of(scene: CityScene): Precipitation = synchronized(cache) {
            cache.getOrPut(scene.id) {
                val random = Seeds.Random(Seeds.of(scene.id) xor 0x5eed)
                val drops = List(210) {
                    Drop(random.next(), random.next(), random.next() * TAU, random.next(),
                        0.55 + random.next() * 0.5, 0.004 + random.next() * 0.01, 0.5 + random.next() * 0.5)
                }
                val flakes = List(125) {
                    Flake(random.next(), random.next(), random.next() * TAU, random.next(),
                        0.012 + random.next() * 0.02, -0.004 + random.next() * 0.008, 1.5 + random.next() * 2.5)
                }
                // Rings only fall on the scene's water, tried within each patch's bounds.
                val motion = SceneMotion.of(scene)
                val rings = mutableListOf<Ring>()
                for (water in motion.water) {
                    repeat(120) {
                        val p = Point(water.left + random.next() * (water.right - water.left),
                            water.top + random.next() * (water.bottom - water.top))
                        if (rings.size < 48 && water.contains(p) && motion.waterExclusions.none { it.contains(p) }) {
                            rings += Ring(p.x, p.y, random.next(), 1.1 + random.next() * 1.4, 0.6 + random.next() * 0.8)
                        }
                    }
                }
                Precipitation(drops, flakes, rings)
            }
        }
    }
}
