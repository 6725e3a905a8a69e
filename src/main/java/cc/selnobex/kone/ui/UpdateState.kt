/*
 * Closed set of self-update states; only Available, Downloading and Failed carry data.
 */
package cc.selnobex.kone.ui

/** 自更新状态。 */
sealed interface UpdateState {
    data object Off : UpdateState
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object Latest : UpdateState
    data class Available(val version: String) : UpdateState
    /**
     * percent is stored as given, and this class enforces no range.
     */
    data class Downloading(val percent: Int) : UpdateState
    data object Installing : UpdateState
    data class Failed(val message: String) : UpdateState
}
