package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink

/** Stops the running probe, then opens a service link unless a
 * launcher is set without a service. */
internal class LinkOpener(private val model: AppModel) {
    fun run(): ServiceLink? {
        model.probe?.stop()
        // The probe is already stopped even when this returns null.
        if (Places.launcher != null && Places.service == null) return null
        return ServiceLink.open(Places.service)
    }
}
