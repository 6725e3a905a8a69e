package cc.selnobex.kone.ink

/**
 * 山脊剪影上的一座山峰：位于 [x]、高 [height]，[left]/[right] 为两侧宽度，
 * [power] 与 [round] 控制峰形。
 */
class Peak(
  val x: Float,
  val height: Float,
  val left: Float,
  val right: Float = left,
  val power: Float = 1.2f,
  val round: Float = 1.5f,
)
