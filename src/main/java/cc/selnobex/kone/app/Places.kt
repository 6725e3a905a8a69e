/*
 * Places works out the app's folders, its bundled files and its build-time settings when the
 * object is first used. The data folder is created right away. The bundled core files are found
 * only next to a packaged launcher. The build settings come from a classpath resource, and each
 * one falls back to a default when it is missing.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.console.ConsoleEndpoint
import java.io.File
import java.net.InetAddress
import java.util.Properties

// 目录与构建期自我认知。
object Places {
    private const val ROOT = "KOne"
    /**
     * This must be declared before data, because object properties initialise in order and data
     * reads it.
     */
    val windows = System.getProperty("os.name").startsWith("Windows")

    // 数据目录：优先 kone.data 系统属性，其次 Windows 下的 LOCALAPPDATA，最后回退到 ~/.kone。
    val data: File =
        (System.getProperty("kone.data")?.let(::File)
            ?: System.getenv("LOCALAPPDATA")?.takeIf { windows }?.let { File(it, ROOT) }
            ?: File(System.getProperty("user.home"), ".kone"))
            .apply { mkdirs() }

    // jpackage 启动器路径；非打包运行时为 null。
    val launcher = System.getProperty("jpackage.app-path")?.let(::File)?.takeIf(File::isFile)

    /**
     * This is null when the app is not packaged or has no core folder, which makes core, service
     * and rules null too.
     */
    private val coreFolder = launcher?.parentFile?.let { File(it, "core") }?.takeIf(File::isDirectory)
    val core = coreFolder?.let { File(it, "sing-box.exe") }?.takeIf(File::isFile)
    val service = coreFolder?.let { File(it, "kone-service.exe") }?.takeIf(File::isFile)
    /**
     * The folder counts only if geosite-cn.srs is present in it.
     */
    val rules = coreFolder?.let { File(it, "rules") }?.takeIf { File(it, "geosite-cn.srs").isFile }

    // 构建期写入的 kone-build.properties：版本号、默认语言等都从这里来，缺失时各项走回退值。
    private val build = Properties().apply {
        // A failed read leaves the properties empty, so every value below uses its fallback.
        runCatching { Places::class.java.getResourceAsStream("/kone-build.properties")?.use(::load) }
    }
    val version = build.getProperty("version")?.takeIf(String::isNotBlank) ?: "1.0.0"
    /**
     * A blank language is kept as it is, unlike a blank version.
     */
    val defaultLanguage = build.getProperty("language") ?: "system"

    // 配置里的 console= 交给 ConsoleEndpoint 解析；缺失时为 null。
    val console = build.getProperty("console")?.let { ConsoleEndpoint.parse(it) }
    /**
     * A blank value is treated as absent, so this is null.
     */
    val updates = build.getProperty("updates")?.takeIf(String::isNotBlank)
    val updateKey = build.getProperty("updateKey")?.takeIf(String::isNotBlank)

    // 设备名：优先 COMPUTERNAME，其次本机主机名，都取不到时用 "Windows"；整体截断到 60 个字符。
    val deviceName = ("KOne · " + (System.getenv("COMPUTERNAME")
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("Windows")))
        .take(60)
}
