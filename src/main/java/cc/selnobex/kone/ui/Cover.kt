package cc.selnobex.kone.ui

import cc.selnobex.kone.city.CityScene
import cc.selnobex.kone.city.Crop

// Maps fractional coordinates of the scene's crop onto the canvas:
// `x`/`w` is the horizontal span, `h` the height; `top` is where the
// crop's top edge lands and `height` the scaled height of the picture.
class Cover(val x: Int, val w: Int, val h: Int, scene: CityScene) {
    val crop: Crop = scene.crop
    /**
     * Example: crop top 0.2, crop height 0.5, h 400 give top -160 and height 800, so py(0.2) is 0.
     */
    val top = -crop.top / crop.height * h
    val height = h / crop.height
    val css = w / 300.0 // scale relative to a 300-unit-wide layout

    fun px(fx: Double) = (x + fx * w).toFloat()
    fun py(fy: Double) = (top + fy * height).toFloat()
}
