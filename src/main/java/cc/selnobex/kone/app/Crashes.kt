package cc.selnobex.kone.app

import java.io.File

/**
 * A plain text log of crashes, kept in the app's data folder so a trace survives the process.
 * [record] appends a failure, [last] reads the most recent one back. Everything is best effort:
 * a diagnosis that falls over while recording a failure is worse than no diagnosis.
 */
object Crashes {
    private const val NAME = "crashes.log"
    private const val MARK = "=== "

    // Past 64 KB keep only the newest records.
    private const val CAP = 64 * 1024

    fun record(failure: Throwable, folder: File = Places.data, now: Long = System.currentTimeMillis()) {
        runCatching {
            val file = File(folder, NAME)
            val entry = buildString {
                append(MARK).append(now).append(' ').append(summary(failure)).appendLine()
                append("KOne ").append(Places.version).append(", ").append(System.getProperty("os.name"))
                append(' ').append(System.getProperty("os.version")).append(' ').appendLine(System.getProperty("os.arch"))
                appendLine(failure.stackTraceToString().trimEnd())
            }
            val kept = (if (file.isFile) file.readText() else "") + entry
            val text = if (kept.length <= CAP) kept else {
                // The search for a record start begins at length minus CAP, so the kept text
                // starts on a whole record and fits the cap. With 70,000 chars, the search starts
                // at 4,464.
                val cut = kept.indexOf("\n$MARK", kept.length - CAP)
                // With no record start past that point, only the new entry is kept, even when it
                // alone exceeds CAP.
                if (cut >= 0) kept.substring(cut + 1) else entry
            }
            folder.mkdirs()
            file.writeText(text)
        }
    }

    /** One past failure: when it stopped the app, and where. */
    data class Stop(val at: Long, val what: String)

    /** The most recent crash recorded in [folder], or null when there is none. */
    fun last(folder: File = Places.data): Stop? {
        val file = File(folder, NAME)
        if (!file.isFile) return null
        /**
         * Records are appended, so the last header line is the newest crash.
         */
        val header = runCatching { file.readLines() }.getOrNull()?.lastOrNull { line -> line.startsWith(MARK) } ?: return null
        val body = header.removePrefix(MARK)
        return Stop(body.substringBefore(' ').toLongOrNull() ?: return null, body.substringAfter(' ', ""))
    }

    // The exception name, qualified by the class and method it is thrown from when one of ours is
    // to blame. The deepest cause is searched first, then the outermost wrapper.
    fun summary(failure: Throwable): String {
        var where = failure
        while (where.cause != null && where.cause !== where) where = where.cause!!
        val frame = (where.stackTrace + failure.stackTrace).firstOrNull { it.className.startsWith("cc.selnobex.kone.") }
        // Cutting at '$' drops nested and lambda class names, so "Main$run$1" becomes "Main".
        val place = frame?.let { " in " + it.className.substringAfterLast('.').substringBefore('$') + "." + it.methodName } ?: ""
        return (where::class.simpleName ?: "Error") + place
    }
}
