/*
 * Holds the fixed set of four InkMountain scenes as one read-only list; nothing here computes
 * anything. Each scene is made of Range values for the far ridges, the near ridges and an optional
 * foreground. Each Range is a list of Peak shapes plus base, ink, blur, roughness and seed. Placed
 * entries put Landmark items at given positions, and a water value is optional. Every position,
 * width and height given here lies between 0 and 1.
 */
package cc.selnobex.kone.ink

/** 全部四幅山水。 */
object InkMountains {
    /**
     * Within each scene, base grows from far to near to foreground ranges: for example 0.585 then
     * 1.00 for the second scene, and 0.69, 0.79, 0.81, 0.86 for the fourth. Far ranges always get
     * lower ink and more blur than that scene's nearer ranges. Every range has its own seed, so
     * none of them share one. Where water is set, it equals that scene's far base, 0.80 and 0.585.
     * Positional Peak arguments run x, height, left, right, power, round, and an omitted right
     * copies left. Placed landmarks with far true get ink 0.30 to 0.42, while the others get 0.85
     * to 0.92.
     */
    val all = listOf(
        // 1 自由女神像
        InkMountain(
            name = "L",
            motto = "LIBERTY",
            far = listOf(
                Range(
                    listOf(
                        Peak(0.18f, 0.045f, 0.30f, power = 0.8f, round = 2.0f),
                        Peak(0.86f, 0.035f, 0.26f, power = 0.8f, round = 2.0f)
                        ,
                    ),
                    base = 0.80f,
                    ink = 0.120f,
                    blur = 0.012f,
                    roughness = 0.020f,
                    seed = 91,
                ),
            ),
            near = listOf(
                Range(
                    listOf(
                        Peak(
                            0.68f,
                            0.035f,
                            0.24f,
                            0.26f,
                            power = 0.6f,
                            round = 3f
                        ),
                    ),
                    base = 0.885f,
                    ink = 0.420f,
                    blur = 0.003f,
                    roughness = 0.020f,
                    seed = 93,
                    texture = Texture.Dots,
                ),
            ),
            features = emptySet(),
            sealOnLeft = true,
            landmarks = listOf(
                Placed(Landmark.Skyline, 0.30f, 0.80f, 0.130f, true, 0.30f),
                Placed(Landmark.EmpireState, 0.25f, 0.80f, 0.210f, true, 0.42f),
                Placed(Landmark.Liberty, 0.68f, 0.865f, 0.62f, false, 0.92f),
            ),
            water = 0.80f,
        ),

        // 2 金门
        InkMountain(
            name = "G",
            motto = "GATE",
            far = listOf(
                Range(
                    listOf(
                        Peak(0.52f, 0.035f, 0.12f, power = 0.9f, round = 2.0f),
                        Peak(0.72f, 0.05f, 0.14f, power = 0.9f, round = 2.0f),
                        Peak(0.93f, 0.07f, 0.14f, power = 0.9f, round = 2.0f),
                    ),
                    base = 0.585f,
                    ink = 0.180f,
                    blur = 0.008f,
                    roughness = 0.020f,
                    seed = 101,
                ),
            ),
            near = emptyList(),
            features = emptySet(),
            sealOnLeft = false,
            landmarks = listOf(
                Placed(Landmark.Capitol, 0.92f, 0.515f, 0.045f, true, 0.32f),
                Placed(Landmark.GoldenGate, 0.24f, 0.620f, 0.44f, false, 0.86f),
            ),
            water = 0.585f,
            foreground = listOf(
                Range(
                    listOf(
                        Peak(0.0f, 0.19f, 0.30f, power = 1.0f, round = 1.8f),
                        Peak(0.28f, 0.09f, 0.14f, 0.20f, power = 1.1f, round = 1.8f),
                    ),
                    base = 1.00f,
                    ink = 0.780f,
                    blur = 0.002f,
                    roughness = 0.050f,
                    seed = 104,
                    texture = Texture.Hemp,
                ),
            ),
        ),

        // 3 优胜美地
        InkMountain(
            name = "H",
            motto = "YOSEMITE",
            far = listOf(
                Range(
                    listOf(
                        Peak(0.14f, 0.080f, 0.16f, 0.12f, power = 0.3f, round = 10f),
                        Peak(0.40f, 0.130f, 0.03f, 0.035f, 0.30f, 10f),
                        Peak(0.40f, 0.100f, 0.06f, 0.07f, 0.30f, 10f),
                        Peak(0.40f, 0.060f, 0.12f, 0.12f, 0.35f, 8f),
                        Peak(0.64f, 0.085f, 0.10f, 0.08f, 0.30f, 10f),
                        Peak(0.78f, 0.150f, 0.03f, 0.03f, 0.30f, 10f),
                        Peak(0.78f, 0.110f, 0.06f, 0.06f, 0.30f, 10f),
                        Peak(0.78f, 0.065f, 0.11f, 0.12f, 0.35f, 8f),
                        Peak(0.95f, 0.095f, 0.10f, 0.16f, 0.30f, 10f),
                    ),
                    base = 0.68f,
                    ink = 0.26f,
                    blur = 0.006f,
                    roughness = 0.012f,
                    seed = 111,
                    texture = Texture.Strata,
                    shoulders = false,
                    body = 0.6f,
                ),
                Range(
                    listOf(
                        Peak(0.16f, 0.125f, 0.055f, 0.06f, 0.25f, 12f),
                        Peak(0.09f, 0.110f, 0.008f, 0.008f, 0.40f, 6f),
                        Peak(0.15f, 0.065f, 0.130f, 0.130f, 1.4f, 1.6f),
                        Peak(0.33f, 0.120f, 0.060f, 0.05f, 0.25f, 12f),
                        Peak(0.395f, 0.105f, 0.008f, 0.008f, 0.40f, 6f),
                        Peak(0.33f, 0.060f, 0.130f, 0.130f, 1.4f, 1.6f),
                    ),
                    base = 0.77f,
                    ink = 0.40f,
                    blur = 0.003f,
                    roughness = 0.012f,
                    seed = 112,
                    texture = Texture.Strata,
                    shoulders = false,
                    body = 1.0f,
                ),
            ),
            near = listOf(
                Range(
                    listOf(
                        Peak(0.520f, 0.5f, 0.022f, 0.38f, 0.32f, 2.8f),
                        Peak(0.505f, 0.26f, 0.32f, 0.04f, 1.1f, 1.5f),
                        Peak(0.90f, 0.24f, 0.14f, 0.14f, 1.0f, 1.8f),
                    ),
                    base = 0.85f,
                    ink = 0.86f,
                    blur = 0.0018f,
                    roughness = 0.012f,
                    seed = 113,
                    texture = Texture.Strata,
                    shoulders = false,
                ),
            ),
            features = setOf(Feature.SheerFace),
            sealOnLeft = true,
            landmarks = emptyList(),
        ),

        // 4 雷尼尔
        InkMountain(
            name = "R",
            motto = "RAINIER",
            far = listOf(
                Range(
                    listOf(
                        Peak(0.15f, 0.10f, 0.20f, power = 1.2f, round = 1.5f),
                        Peak(0.85f, 0.12f, 0.22f, power = 1.2f, round = 1.5f),
                    ),
                    base = 0.69f,
                    ink = 0.14f,
                    blur = 0.012f,
                    roughness = 0.030f,
                    seed = 121,
                ),
                Range(
                    listOf(
                        Peak(0.13f, 0.130f, 0.11f, 0.14f, 1.0f, 2.2f),
                        Peak(0.88f, 0.10f, 0.14f, 0.12f, 1.1f, 2.0f),
                    ),
                    base = 0.79f,
                    ink = 0.30f,
                    blur = 0.005f,
                    roughness = 0.030f,
                    seed = 122,
                    texture = Texture.Dots,
                ),
            ),
            near = listOf(
                Range(
                    listOf(
                        Peak(0.50f, 0.38f, 0.52f, 0.56f, 1.35f, 1.8f),
                        Peak(0.49f, 0.40f, 0.15f, 0.17f, 0.8f, 2.0f),
                        Peak(0.74f, 0.30f, 0.035f, 0.05f, 1.2f, 1.6f),
                    ),
                    base = 0.81f,
                    ink = 0.80f,
                    blur = 0.0018f,
                    roughness = 0.025f,
                    seed = 123,
                    texture = Texture.Hemp,
                    shoulders = false,
                    snow = 0.55f,
                ),
                Range(
                    listOf(
                        Peak(0.2f, 0.06f, 0.30f, 0.25f, 0.8f, 2.0f),
                        Peak(0.62f, 0.07f, 0.30f, 0.30f, 0.8f, 2.0f),
                        Peak(0.95f, 0.05f, 0.20f, 0.20f, 0.8f, 2.0f),
                    ),
                    base = 0.86f,
                    ink = 0.62f,
                    blur = 0.002f,
                    roughness = 0.040f,
                    seed = 124,
                    texture = Texture.Dots,
                ),
            ),
            features = emptySet(),
            sealOnLeft = true,
            landmarks = listOf(
                Placed(Landmark.Rushmore, 0.13f, 0.68f, 0.070f, true, 0.38f),
                Placed(Landmark.Niagara, 0.50f, 0.875f, 0.035f, false, 0.85f),
            ),
        ),
    )
}
