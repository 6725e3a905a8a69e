package cc.selnobex.kone.city

import androidx.compose.ui.graphics.ImageBitmap

/** A scene's decoded paintings: day and night, the lit windows found in the night one, and the
 *  facade mask of the day one. */
class ScenePaintings(val day: ImageBitmap, val night: ImageBitmap, val lights: List<WindowLight>,
                     val facades: ImageBitmap)
