package cc.selnobex.kone.app

///
/// What went across the wire in one stretch of time.
///
data class Used(val down: Long, val up: Long) {
    /**
     * This is computed on each read, so it always matches down and up.
     */
    val total get() = down + up
}
