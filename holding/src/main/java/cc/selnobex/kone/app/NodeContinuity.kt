package cc.selnobex.kone.app

// Re-keys entries from their old tags to the new ones, dropping entries with no carried value.
fun <V> MutableMap<String, V>.carry(carry: Map<String, String>) {
    // Keys of carry are new tags and values are old tags; unlisted entries are discarded.
    val kept = carry.mapNotNull { (now, before) ->
        if (containsKey(before)) now to getValue(before) else null
    }
    clear()
    kept.forEach { (tag, value) -> put(tag, value) }
}
