/*
 * A disposal result whose dispose does nothing, for effects needing no cleanup.
 */
package cc.selnobex.kone

import androidx.compose.runtime.DisposableEffectResult

internal class NoopDisposal : DisposableEffectResult {
    override fun dispose() = Unit
}
