package cc.selnobex.kone.core

/** Download/upload throughput in Mbps. */
data class Speed(val down: Double?, val up: Double?)
