package cc.selnobex.kone.shared

/** One diagnostic check. */
data class Check(val title: String, val outcome: Outcome, val detail: String = "")
