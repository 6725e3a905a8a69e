package cc.selnobex.kone.app

import java.io.IOException

/** An [IOException] raised by an update. */
class UpdateException(message: String) : IOException(message)
