/*
 * Stops the model's probe when one is set; a null probe does nothing.
 */
package cc.selnobex.kone.app

fun AppModel.stopProbe() {
  probe?.stop()
}
