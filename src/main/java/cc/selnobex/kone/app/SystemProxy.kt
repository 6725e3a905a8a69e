package cc.selnobex.kone.app

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.io.File
import java.util.Properties

/**
 * The system proxy setting, read and written through WinINet.
 *
 * The setting found there before is kept, so turning the proxy off puts back what was there instead of throwing it away.
 */
object SystemProxy {

    // localhost, the LAN, and <local>, so the things a machine reaches without an internet connection keep skipping the proxy. <local> is how WinInet
    // spells the plain machine names without a dot.
    private const val EXCLUDE =
        "localhost;127.*;10.*;172.16.*;172.17.*;172.18.*;172.19.*;172.20.*;172.21.*;172.22.*;172.23.*;172.24.*;172.25.*;172.26.*;172.27.*;172.28.*;172.29.*;172.30.*;172.31.*;192.168.*;<local>"

    // The values of INTERNET_PER_CONN_FLAGS: kind 1 is a direct connection, kind 2 a named proxy.
    private const val KIND_DIRECT = 0x00000001
    private const val KIND_PROXY = 0x00000002

    private const val OPTION_PER_CONNECTION = 75 // INTERNET_OPTION_PER_CONNECTION_OPTION

    private const val OPTION_SETTINGS_CHANGED = 39 // INTERNET_OPTION_SETTINGS_CHANGED
    private const val OPTION_REFRESH = 37 // INTERNET_OPTION_REFRESH

    private const val FLAGS = 1
    private const val SERVER = 2
    private const val BYPASS = 3
    private const val PAC = 4

    /**
     * Null when wininet cannot be loaded, so read() returns null and point() returns false.
     */
    private val wininet: WinInet? by lazy { runCatching { Native.load("wininet", WinInet::class.java) }.getOrNull() }

    data class Setting(
        val flags: Int,
        val server: String?,
        val bypass: String?,
        val pac: String?
    )

    private val saved: File
        get() = File(Places.data, "proxy-before.properties")

    /** Points the system proxy at 127.0.0.1 on this port. Returns whether the new setting was written. Keeps what was there first, unless we already did. */
    @Synchronized
    fun point(port: Int): Boolean {
        val before = read() ?: return false
        // Only the first call keeps the setting; a later call would otherwise overwrite it with
        // our own proxy.
        if (!saved.isFile) keep(before)
        // 1 or 2 gives flags 3: direct for the bypassed hosts, the proxy for everything else.
        return write(Setting(KIND_DIRECT or KIND_PROXY, "127.0.0.1:$port", EXCLUDE, null))
    }

    /** Puts back the proxy setting kept from before, and forgets it. */
    @Synchronized
    fun restore() {
        val file = saved
        if (!file.isFile) return
        val kept = Properties()
        // An unreadable file leaves every property empty, which turns into a direct connection
        // with no server, bypass or PAC.
        runCatching { file.inputStream().use { kept.load(it) } }
        val setting = Setting(
            flags = kept.getProperty("flags")?.toIntOrNull() ?: KIND_DIRECT,
            server = kept.getProperty("server"),
            bypass = kept.getProperty("bypass"),
            pac = kept.getProperty("pac")
        )
        // The file goes only after a successful write, so a failed restore can be tried again.
        if (write(setting)) file.delete()
    }

    /** Whether the system proxy points at 127.0.0.1 on this port. */
    fun pointsAt(port: Int): Boolean {
        val now = read() ?: return false
        // The flags are checked too, since the server string can stay while the proxy is switched
        // off.
        return now.server == "127.0.0.1:$port" && now.flags and KIND_PROXY != 0
    }

    private fun keep(setting: Setting) {
        val kept = Properties()
        kept.setProperty("flags", setting.flags.toString())
        setting.server?.let { kept.setProperty("server", it) }
        setting.bypass?.let { kept.setProperty("bypass", it) }
        setting.pac?.let { kept.setProperty("pac", it) }
        saved.parentFile.mkdirs()
        saved.outputStream().use { kept.store(it, null) }
    }

    fun read(): Setting? {
        val api = wininet ?: return null
        val kinds = intArrayOf(FLAGS, SERVER, BYPASS, PAC)
        // Sixteen bytes per entry, so four entries take 64 bytes.
        val options = Memory(16L * kinds.size)
        options.clear()
        kinds.forEachIndexed { index, kind ->
            options.setInt(16L * index, kind)
        }
        val list = list(options, kinds.size)
        if (!api.InternetQueryOptionW(null, OPTION_PER_CONNECTION, list, IntByReference(list.size().toInt()))) return null

        // The strings are memory the caller frees, so read them out and GlobalFree them at once.
        return Setting(
            flags = options.getInt(8L),
            server = readText(options, 1),
            bypass = readText(options, 2),
            pac = readText(options, 3)
        )
    }

    private fun write(set: Setting): Boolean {
        val api = wininet ?: return false
        val held = ArrayList<Memory>()
        fun text(string: String?): Pointer? = string?.let {
            val memory = Memory((it.length + 1L) * 2)
            memory.setWideString(0L, it)
            held.add(memory)
            memory
        }

        val options = Memory(64L) // Four options of sixteen bytes, and each value is a POINTER, so it is eight bytes wide.
        options.clear()
        options.setInt(0L, FLAGS)
        // The value sits at offset 8 of each 16-byte entry, after the option id and its padding.
        options.setInt(8L, set.flags)

        options.setInt(16L, SERVER)
        options.setPointer(24L, text(set.server))

        options.setInt(32L, BYPASS)
        options.setPointer(40L, text(set.bypass))

        options.setInt(48L, PAC)
        options.setPointer(56L, text(set.pac))

        // 32 is the byte size of the option list built by list().
        val done = api.InternetSetOptionW(null, OPTION_PER_CONNECTION, list(options, 4), 32)

        // Tell WinINet the setting changed, so it is picked up.
        api.InternetSetOptionW(null, OPTION_SETTINGS_CHANGED, null, 0)
        api.InternetSetOptionW(null, OPTION_REFRESH, null, 0)
        // Clearing only after the calls keeps each string buffer reachable until WinINet has read
        // it, so none is freed early.
        held.clear()
        return done
    }

    /** INTERNET_PER_CONN_OPTION_LIST, laid out by hand with 64-bit offsets. */
    private fun list(options: Memory, count: Int): Memory {
        val struct = Memory(32L)
        struct.clear()
        struct.setInt(0, 32) // dwSize
        struct.setPointer(8, null) // pszConnection: the default connection
        struct.setInt(16, count)
        struct.setInt(20, 0) // dwOptionError
        struct.setPointer(24, options)
        return struct
    }

    private fun readText(options: Memory, index: Int): String? {
        val pointer = options.getPointer(16L * index + 8)

        // An option with no value comes back as null, and there is nothing to free.
        if (pointer == null) return null
        val text = pointer.getWideString(0L)

        // The caller frees the strings WinINet hands back.
        Kernel32.INSTANCE.GlobalFree(pointer)
        // An empty string is treated as unset, the same as null.
        return text.ifEmpty { null }
    }

    private interface WinInet : StdCallLibrary {
        fun InternetSetOptionW(connection: Pointer?, option: Int, buffer: Pointer?, length: Int): Boolean
        fun InternetQueryOptionW(connection: Pointer?, option: Int, buffer: Pointer?, length: IntByReference): Boolean
    }
}
