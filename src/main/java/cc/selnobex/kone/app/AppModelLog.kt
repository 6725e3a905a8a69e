/*
 * Lets the model's log stand wherever a plain (String) -> Unit is expected.
 */
package cc.selnobex.kone.app

/** Function reference to [AppModel.log]. */
internal class AppModelLog(private val model: AppModel) : (String) -> Unit {

    override fun invoke(message: String) {
        model.log(message)
    }
}
