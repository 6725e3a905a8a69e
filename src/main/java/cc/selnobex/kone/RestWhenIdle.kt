package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import cc.selnobex.kone.city.CityGallery
import cc.selnobex.kone.ink.InkGallery
import kotlinx.coroutines.delay

/**
 * Once the window has stayed hidden for a minute it is marked resting; two seconds later the
 * galleries rest and the heap is nudged to give memory back. Showing the window clears resting.
 */
internal suspend fun restWhenIdle(
    shown: MutableState<Boolean>,
    resting: MutableState<Boolean>,
) {
    if (shown.value) {
        resting.value = false
        return
    }
    // If this is cancelled during either delay, the later steps never run.
    delay(60_000)
    resting.value = true
    delay(2_000)
    CityGallery.rest()
    InkGallery.rest()
    // This is only a request; memory may not be returned.
    System.gc()
}
