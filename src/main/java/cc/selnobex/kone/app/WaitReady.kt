package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Polls the Clash API up to 50 times, 200 ms apart; true as soon as it answers. */
fun waitReady(clash: ClashApi): Boolean {
    // Worst case blocks the thread about 10 s: 50 sleeps of 200 ms, plus answers() time.
    repeat(50) { if (clash.answers()) return true; Thread.sleep(200) }
    return false
}
