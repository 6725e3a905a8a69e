package cc.selnobex.kone.app

import java.io.IOException

// A failed fetch, carrying a message meant for the user.
class FetchException(message: String) : IOException(message)
