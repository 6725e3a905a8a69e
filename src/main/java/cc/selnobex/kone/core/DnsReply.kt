package cc.selnobex.kone.core

/** Answers decoded from one reply. */
data class DnsReply(val code: Int, val answers: List<String>)
