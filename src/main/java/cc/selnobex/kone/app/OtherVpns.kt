package cc.selnobex.kone.app

// Other VPNs found among the system's adapters.
fun otherVpns(): List<String> = Conflicts.vpns(Conflicts.adapters())
