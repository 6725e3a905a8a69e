package cc.selnobex.kone.app

/**
 * Decides when to move off the node serving traffic to a better one.
 *
 * A borderline link should not turn into a stream of switches: steering waits for the same better
 * node over two rounds, and switches only when health says the difference counts.
 */
class Steer(private val health: Health) {

    private var waiting: String? = null
    private var rounds = 0

    /**
     * The node to move to, or null. [current] is where the selector points now; [tags] are the
     * candidates; health judges them all.
     */
    fun next(current: String?, tags: Collection<String>): String? {
        val best = health.best(tags) ?: return null
        // Three or more failures count as broken, skipping the two-round wait.
        val broken = current == null || current !in tags ||
                !health.tested(current) || health.failing(current) >= 3
        if (broken) {  // a missing, untested or failing current: take the best now
            waiting = null; rounds = 0
            // Null when the current node is already the best.
            return best.takeIf { it != current }
        }
        // A round without a real gain resets the count, so the two rounds must be consecutive.
        if (!health.better(current, best)) {
            waiting = null; rounds = 0
            return null
        }
        // A different best restarts the count at one.
        if (waiting == best) rounds++ else { waiting = best; rounds = 1 }
        if (rounds < 2) return null
        waiting = null; rounds = 0
        return best
    }
}
