package cc.selnobex.kone.ink

/** 摆放在画中的一个地标：位于 [x]，底边在 [base]，高 [height]。 */
class Placed(
  val landmark: Landmark,
  val x: Float,
  val base: Float,
  val height: Float,
  val far: Boolean,
  val ink: Float,
)
