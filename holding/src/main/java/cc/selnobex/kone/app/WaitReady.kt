package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

// Polls the API up to 50 times, 200 ms apart, until it answers.
private fun waitReady(api: ClashApi): Boolean {
  // Worst case is 50 sleeps of 200 ms, about 10 seconds.
  repeat(50) {
    if (api.answers()) return true
    Thread.sleep(200)
  }
  // Reached only after all 50 tries fail, including a final sleep.
  return false
}
