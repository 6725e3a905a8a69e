package cc.selnobex.kone.app

import cc.selnobex.kone.shared.UserInfo

// A fetched body together with the metadata that came along with it.
class Fetched(
    val body: String,
    val info: UserInfo?,
    val name: String,
    val hours: Int?,
)
