package cc.selnobex.kone.ink

/**
 * 一道山脊：由若干 [peaks] 组成的剪影，底边在 [base]，
 * [blur] 为模糊程度，[roughness] 为轮廓的抖动强度。
 */
class Range(
  val peaks: List<Peak>,
  val base: Float,
  val ink: Float,
  val blur: Float,
  val roughness: Float,
  val seed: Int,
  val texture: Texture = Texture.None,
  val snow: Float = 0f, // 峰顶积雪
  val shoulders: Boolean = true,
  val body: Float = 0f,
)
