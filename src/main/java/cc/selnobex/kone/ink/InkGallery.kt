package cc.selnobex.kone.ink

import cc.selnobex.kone.ui.Fonts
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.skia.Image

object InkGallery {
    const val SHARED = 0.2617801f

    // All three maps are guarded by synchronized(painted).
    private val painted = HashMap<Boolean, List<Image>>()
    private val scrolled = HashMap<Boolean, List<Image>>()
    private val bridges = HashMap<Boolean, Image>()
    /**
     * Serializes rendering so two callers never paint the same mode at once. The maps' monitor is
     * held only briefly, so readers don't wait on rendering.
     */
    private val lock = Mutex()

    /** The brush texture from the resources, or null when it is missing. */
    internal val brush: Image? by lazy {
        InkGallery::class.java.getResourceAsStream("/ink-brush.png")?.use {
            Image.makeFromEncoded(it.readBytes())
        }
    }

    /** The painted strips of either mode, once already built; null when they still have to be. */
    fun ready(dark: Boolean): List<Image>? = synchronized(painted) { painted[dark] }

    /** The bridge image, if already painted. */
    fun readyBridge(dark: Boolean): Image? = synchronized(painted) { bridges[dark] }

    /** The bridge image, painting all strips first when it is not ready yet. */
    suspend fun bridge(dark: Boolean): Image = readyBridge(dark) ?: paint(dark)[1]

    /** Drops the painted and scrolled strips; the bridges stay. */
    fun rest() = synchronized(painted) { painted.clear(); scrolled.clear() }

    /** The scroll strips, if already painted. */
    fun readyScroll(dark: Boolean): List<Image>? = synchronized(painted) { scrolled[dark] }

    /** One inset per scene, the same whichever side its seal is on. */
    fun scrollInsets(onLeft: List<Boolean>): List<Float> = onLeft.map { 0.2917801f }

    suspend fun paint(dark: Boolean): List<Image> {
        ensure(dark)
        return ready(dark)!!
    }

    suspend fun scroll(dark: Boolean): List<Image> {
        ensure(dark)
        return readyScroll(dark)!!
    }

    private suspend fun ensure(dark: Boolean) {
        lock.withLock {
            // Checked again under the lock, so callers that queued behind a render return without
            // repainting.
            if (ready(dark) != null) return
            val fonts = InkPainter.Faces(
                Fonts.sealTypeface, Fonts.mottoTypeface)
            // Render every mountain in parallel, then compose the plain and the scroll strips.
            val scenes = coroutineScope {
                InkMountains.all.map { spec ->
                    async(Dispatchers.Default) { InkPainter.render(spec, dark, brush, fonts) }
                }.awaitAll()
            }
            val alone = scenes.map { InkPainter.compose(it, dark) }
            val scrollInsets = scrollInsets(scenes.map { it.sealOnLeft })
            // When an inset equals 0.07f, the plain strip is reused rather than composed again.
            val scrolled = scenes.mapIndexed { i, scene ->
                if (scrollInsets[i] == 0.07f) alone[i]
                else InkPainter.compose(scene, dark, sealInset = scrollInsets[i])
            }
            // All three maps are filled under one monitor, so readers never see a mode half
            // published.
            synchronized(painted) {
                painted[dark] = alone
                this.scrolled[dark] = scrolled
                // Takes the second scene, so there must be at least two mountains. Survives
                // rest().
                bridges[dark] = alone[1]
            }
        }
    }

}
