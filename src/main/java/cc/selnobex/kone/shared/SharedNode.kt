package cc.selnobex.kone.shared

import org.json.JSONObject

/** A node read from a share link: its sing-box outbound and the name the link carries, if any. */
data class SharedNode(val outbound: JSONObject, val name: String?)
