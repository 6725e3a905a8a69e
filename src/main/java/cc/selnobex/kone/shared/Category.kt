package cc.selnobex.kone.shared

/** `name` is the rule-set tag (without `.srs`), `title` its display label, `group` its section. */
data class Category(val name: String, val title: String, val group: String)
