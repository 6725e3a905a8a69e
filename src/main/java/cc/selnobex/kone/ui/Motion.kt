/*
 * Holds shared animation durations and one easing curve, and builds transitions that snap
 * instantly when still is true, otherwise easing over a set time.
 */
package cc.selnobex.kone.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween

object Motion {
    const val QUICK = 120
    const val STANDARD = 220
    const val CALM = 650

    val settle = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /**
     * A default call with still false gives a 220 ms tween, no delay, using settle.
     */
    fun <T> spec(still: Boolean, millis: Int = STANDARD, delay: Int = 0): FiniteAnimationSpec<T> =
        if (still) snap() else tween(millis, delayMillis = delay, easing = settle)

    /**
     * The incoming page fades in after 40 ms while sliding up from one sixtieth of its height, and
     * the outgoing page fades out in 120 ms.
     */
    fun page(still: Boolean): ContentTransform =
        if (still) fadeIn(snap()) togetherWith fadeOut(snap())
        else (fadeIn(tween(220, delayMillis = 40, easing = settle)) +
            slideInVertically(tween(280, easing = settle)) { it / 60 }) togetherWith
            fadeOut(tween(120, easing = settle))
}
