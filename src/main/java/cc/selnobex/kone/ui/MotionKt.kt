@file:JvmName("MotionKt")

package cc.selnobex.kone.ui

import androidx.compose.runtime.compositionLocalOf

/** True when animations should be still. */
val LocalStill = compositionLocalOf { false }
