package cc.selnobex.kone.shared

/** Result of downloading a list: unchanged, or new bytes with their ETag. */
sealed interface ListDownload {
  data object Same : ListDownload

  /**
   * A null etag means none came with the bytes.
   */
  class Got(val bytes: ByteArray, val etag: String?) : ListDownload
}
