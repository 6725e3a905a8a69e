package cc.selnobex.kone.core

data class ReachCheck(val reach: Reach, val page: String? = null) {
    /** Clock skew of the page in milliseconds; null unless it was measured. */
    var skew: Long? = null
        /**
         * Only code in this module may set it. Outside callers can only read it.
         */
        internal set
}
