package cc.selnobex.kone.shared

/** A share link that is missing a field or holds a malformed one; the message says which. */
class ShareLinkException(message: String) : IllegalArgumentException(message)
