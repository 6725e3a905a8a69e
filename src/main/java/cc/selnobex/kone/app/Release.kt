package cc.selnobex.kone.app

import java.net.URI

// 一个可下载的更新包：版本、MSI 地址、大小与 SHA-256 校验值。
data class Release(val version: String, val msi: URI, val size: Long, val sha256: String)
