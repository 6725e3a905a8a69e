package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.UserRules
import cc.selnobex.kone.shared.CategoryLists
import cc.selnobex.kone.shared.Rule
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The category lists the user's rules name: kept under `<rules>/sets`, updated when due, and
 * handed to the core (a local one reads the files, the service gets them over its link).
 */
class ListKeeper(private val scope: CoroutineScope, private val host: Host) {

    interface Host {
        /** The user's rules; their `set` rules name the lists. */
        val rules: List<Rule>
        /** The rules folder the config points the core at. */
        val folder: String
        val service: ServiceLink?
        /** The local proxy port while one serves, so downloads go through it. */
        val proxied: Int?
        val online: Boolean
        fun restart()
        /** The lists or their status changed. */
        fun changed()
    }

    /** Made on first use, since the folder is only settled then. */
    val lists by lazy {
        CategoryLists(
            File(host.folder, "sets"),
            { url, etag -> CategoryDownload.download(url, etag, host.proxied) },
            { file -> Places.core?.let { CategoryDownload.singBoxReads(it, file) } ?: false },
        )
    }

    /** An update is running. */
    var busy = false
        private set

    /** The lists the running core was started with. */
    private var running: Set<String> = emptySet()

    /** The names the user's rules ask for. */
    fun named(): Set<String> = UserRules.sets(host.rules).toSet()

    /** The named lists that are on disk and intact. */
    fun ready(): Set<String> = named().filter { lists.digest(it) != null }.toSet()

    fun setRunning(names: Set<String>) {
        running = names
    }

    /** The user's rules, leaving out those whose list is not among [known]. */
    fun routesWith(known: Set<String>): List<Rule> =
        host.rules.filter { it.kind != "set" || it.value in known }

    /**
     * Gives the service every ready list it does not hold as it is here; returns the lists it
     * holds afterwards.
     */
    fun deliver(link: ServiceLink): Set<String> {
        val held = link.ruleSets() ?: return emptySet()
        return ready().filter { name ->
            val digest = lists.digest(name) ?: return@filter false
            if (held[name] == digest) return@filter true
            val bytes = lists.bytes(name) ?: return@filter false
            link.putRuleSet(name, bytes, digest)
        }.toSet()
    }

    /** Fetches the named lists that are due, or all of them when [force]. */
    fun update(force: Boolean = false) {
        if (busy) return
        val names = named()
        busy = true
        host.changed()
        scope.launch {
            val (changed, fresh) = withContext(Dispatchers.IO) {
                val now = System.currentTimeMillis()
                lists.keepOnly(names)
                names.filter { force || lists.due(it, now) }.filter { lists.update(it, now) }.toSet() to ready()
            }
            busy = false
            host.changed()
            // A running core only sees new or renewed lists once it starts again.
            if (host.online && (changed.any { it in running } || (fresh - running).isNotEmpty())) host.restart()
        }
    }
}
