package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.ExitTrace
import cc.selnobex.kone.core.ReachCheck
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Check
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.ui.ToolsState

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the connection self-check.
 *
 * The host supplies what the checks need and the live reach probe; the
 * checks publish into the Tools page as each one starts.
 */
internal class DiagnosisRun(private val scope: CoroutineScope, private val host: Host) {

    /** What the checks read from the host. */
    interface Host {
        val tools: ToolsState
        fun update(change: (ToolsState) -> ToolsState)
        suspend fun reach(): ReachCheck?
        /** The port of kone's own proxy inbound when it sets the system proxy. */
        val proxied: Int?
        val bound: Boolean
        val personal: Boolean get() = false
        val sourceReady: Boolean
        val nodeCount: Int
        val throughAdapter: Boolean
        val serviceConnected: Boolean
        val api: ClashApi?
        /** The tag currently in use, or null when there is none. */
        fun inUse(): String?
        fun nameOf(tag: String): String
        /** Stores the delay measured for the tag. */
        fun record(tag: String, delay: Int?)
        val region: String
        val mode: String
        val online: Boolean
        fun hint(text: String)
        fun refresh()
    }

    /** Run the connection self-check and show the result. */
    fun diagnose() {
        // The flag is raised by the first show call inside the launch, so this only stops a new
        // run once that run has published.
        if (host.tools.checking) return
        scope.launch {
            val list = mutableListOf<Check>()
            // Each step publishes as it starts, so the first results are on screen
            // while the slow ones are still running.
            show(list, tr("Network"))
            val reach = host.reach()
            // A null probe gives a warning rather than a failure, and the clock line is added only
            // when Diagnosis.clock returns one.
            list += reach?.let { Diagnosis.network(it) } ?: Check(tr("Network"), Outcome.Warn, tr("Could not check"))
            Diagnosis.clock(reach?.skew)?.let(list::add)

            show(list, "Others")
            list += withContext(Dispatchers.IO) {
                Conflicts.check(Conflicts.adapters(), SystemProxy.read(), host.proxied)
            }

            show(list, tr("Key"))
            // In personal mode there is no key to check; zero nodes is only a warning.
            list += if (host.personal) {
                Check(tr("Nodes"), if (host.nodeCount > 0) Outcome.Pass else Outcome.Warn, tr("{0} nodes", host.nodeCount))
            } else when {
                !host.bound -> Check(tr("Key"), Outcome.Fail, tr("No key yet"))
                !host.sourceReady -> Check(tr("Key"), Outcome.Fail, tr("The console has not sent nodes yet"))
                else -> Check(tr("Key"), Outcome.Pass, "${host.nodeCount} nodes")
            }

            // Only when it is in the user's path at all.
            if (host.throughAdapter) {
                show(list, tr("Service"))
                list += when {
                    host.serviceConnected -> Check(tr("Service"), Outcome.Pass, tr("Connected through it"))
                    !Places.windows -> Check(tr("Service"), Outcome.Warn, tr("Only on Windows"))
                    else -> {
                        val v = withContext(Dispatchers.IO) {
                            // The link is closed after hello; if it cannot open or hello returns
                            // null, this is a failure.
                            ServiceLink.open(Places.service)?.use { it.hello() }
                        }
                        if (v != null) Check(tr("Service"), Outcome.Pass, tr("Version {0}", v))
                        else Check(tr("Service"), Outcome.Fail, tr("Not answering"))
                    }
                }
            }

            show(list, "Node")
            val api = host.api
            val tag = host.inUse()
            list += if (api == null || tag == null) {
                Check("Node", Outcome.Warn, tr("Nothing to test through yet"))
            } else {
                val ms = withContext(Dispatchers.IO) { api.delay(tag) }
                // The delay is stored even when it is null, so the stored value always reflects
                // this latest test.
                host.record(tag, ms)
                Diagnosis.node(host.nameOf(tag), ms)
            }

            show(list, "DNS")
            list += Diagnosis.names(Diagnosis.namesFor(host.region))

            show(list, "Sites")
            list += Diagnosis.sites(host.proxied, Diagnosis.sitesFor(host.region))

            show(list, "Exit")
            // Read before the slow trace, so the verdict uses the state at that moment.
            val online = host.online
            val exit = withContext(Dispatchers.IO) { ExitTrace.detect(host.proxied) }
            list += when {
                exit == null -> Check("Exit", Outcome.Warn, "Unknown")
                online -> Check("Exit", Outcome.Pass, exit)
                else -> Check("Exit", Outcome.Warn, "$exit, not connected")
            }

            // This last update has no running line, so checking drops to false here and advice is
            // built from the full list.
            host.update {
                it.copy(
                    checks = list.toList(),
                    checking = false,
                    advice = Diagnosis.advice(list),
                )
            }
            host.refresh()
        }
    }

    /**
     * Shows the checks so far plus a running line for the step in progress, which has
     * no verdict yet.
     */
    private fun show(list: List<Check>, running: String?) {
        // Every step passes a name, so checking stays true until the final update replaces this
        // list.
        host.update {
            it.copy(
                checks = list.toList() + listOfNotNull(running?.let { n -> Check(n, Outcome.Running) }),
                checking = running != null,
                advice = null,
            )
        }
    }

    /** The current diagnosis as copyable text, so it can be sent on as-is. */
    fun report(): String {
        val tools = host.tools
        val facts = buildList {
            // Absent outside a packaged build, so the report says development.
            val version = System.getProperty("jpackage.app-version") ?: "development"
            add(tr("Version") to version)
            val os = (System.getProperty("os.version") ?: "") + " " + (System.getProperty("os.arch") ?: "")
            add("Windows" to os)
            add(tr("Mode") to host.mode)
            add("Way" to (if (host.proxied != null) tr("System proxy") else tr("Virtual adapter")))
            add(tr("Connected") to host.online.toString())
            // Only while it is fresh: a stop within the last week.
            val crash = Crashes.last()
            // 7 * 24 * 3,600,000 ms is 604,800,000 ms, one week; the Long literal keeps the
            // arithmetic in Long like currentTimeMillis.
            if (crash != null && System.currentTimeMillis() - crash.at < 7 * 24 * 3_600_000L) {
                // Cutting at '.' drops the fractional seconds, and replacing 'T' leaves a plain
                // date and time read as UTC.
                add(tr("Last stop") to Instant.ofEpochMilli(crash.at).toString().substringBefore('.').replace('T', ' ') + " UTC, ${crash.what}")
            }
        }
        return Diagnosis.report(tools.checks, tools.advice, facts)
    }

    /**
     * Hands the diagnosis to [copy] and hints that it was copied; does nothing
     * while there are no results.
     */
    fun copyReport(copy: (String) -> Unit) {
        if (host.tools.checks.isEmpty()) return
        copy(report())
        host.hint(tr("Diagnosis copied"))
    }

    /** Forget the results, so the tab opens fresh next time. */
    fun clear() {
        // Ignored during a run, since the next show would put the results back anyway.
        if (!host.tools.checking) {
            host.update { it.copy(checks = emptyList(), advice = null) }
        }
    }
}
