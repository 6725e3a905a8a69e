package cc.selnobex.kone.ink

/**
 * 一幅山水：远处几道山脊、近处的山、印章文字，以及可选的特征、地标、水面与前景。
 */
class InkMountain(
    val name: String,
    val motto: String,
    val far: List<Range>,
    val near: List<Range>,
    val features: Set<Feature>,
    val sealOnLeft: Boolean,
    val landmarks: List<Placed> = emptyList(),
    val water: Float? = null, // 水面位置；null 表示无水面
    val foreground: List<Range> = emptyList(),
)
