package cc.selnobex.kone

/** Swallows notices once the tray icon is gone. */
internal object NoticeIgnorer : (String) -> Unit { override fun invoke(notice: String) {} }
