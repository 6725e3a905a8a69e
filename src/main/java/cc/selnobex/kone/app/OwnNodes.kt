package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.node.NodeForm
import cc.selnobex.kone.node.QrReader
import cc.selnobex.kone.node.ShareLinkWriter
import cc.selnobex.kone.shared.SubscriptionContent
import cc.selnobex.kone.ui.NodeEditing
import cc.selnobex.kone.ui.NodeQr
import cc.selnobex.kone.ui.qrModules

import java.awt.image.BufferedImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The nodes a person keeps on this computer: importing them, showing them, editing them and writing them back out.
 */
internal class OwnNodes(
    private val scope: CoroutineScope,
    internal val imports: Imports,
    internal val host: Host,
) {

    interface Host {
        /**
         * While null, importText does nothing, and save keeps the form open with a waiting
         * message.
         */
        val managed: JsonObject?
        val selected: String?
        val imported: List<String>

        fun own(): Own

        fun nameOf(tag: String): String

        fun inUse(): String?

        fun accepts(source: JsonObject): Boolean

        /** The nodes among `nodes` that are accepted alongside `managed`. */
        fun accepted(managed: JsonObject, nodes: List<JsonObject>): List<JsonObject>

        /**
         * `gone` names a node that was just removed.
         */
        fun nodesChanged(gone: String? = null)

        fun restart()

        fun refresh()

        fun tell(message: String, error: Boolean)

        /** A message aimed at the page that asked, as well as at the status line. */
        fun imported(message: String, good: Boolean)

        /** A link that turned out to be a subscription and not a node. Returns a reason to refuse, or null. */
        fun addSubscription(link: String): String?
    }

    /** The nodes, and the tags of those that are ours. */
    class Own(val outbounds: List<JsonObject>, val theirs: Set<String>)

    fun importText(text: String) {
        val managed = host.managed ?: return
        scope.launch {
            val (message, good) = withContext(Dispatchers.IO) {
                val read = SubscriptionContent.read(text)
                // Nodes chained through `detour` are not imported from pasted text.
                if (read.nodes.any { (it["detour"] as? JsonPrimitive)?.contentOrNull?.isNotBlank() == true }) {
                    return@withContext tr("Import chained nodes through a subscription or the management server") to false
                }
                // At most 100 nodes are taken; the rest are dropped without a word.
                val nodes = read.nodes.take(100)
                if (nodes.isEmpty()) {
                    return@withContext if (read.refused > 0) {
                        (read.refusal ?: tr("No usable nodes")) to false
                    } else {
                        tr("No nodes found") to false
                    }
                }
                val usable = host.accepted(managed, nodes)
                // A refusal from the reader outranks the note that sing-box turned some nodes
                // away.
                val warning = read.refusal ?: if (usable.size < nodes.size) tr("sing-box does not accept some nodes") else null
                // Only new nodes are counted, so a paste of known nodes adds 0.
                val added = imports.addOutbounds(usable.map { it to tagOf(it) })
                when {
                    added > 0 -> {
                        val what = if (added == 1) tr("Imported 1 node") else tr("Imported {0} nodes", added)
                        what to true
                    }
                    // Nothing new, but the nodes were usable: not a failure.
                    usable.isNotEmpty() -> tr("These nodes are already here") to true
                    else -> (warning ?: tr("No usable nodes")) to false
                }
            }
            host.nodesChanged()
            host.tell(message, !good)
            host.imported(message, good)
        }
    }

    /**
     * Read the QR codes in `pictures` and import what they say: nodes join the list, subscription
     * links become subscriptions, and a key is turned away with a word. `where` names the place
     * that was scanned. The codes are read on a background dispatcher.
     */
    fun importQr(where: String, pictures: suspend () -> List<BufferedImage>) {
        scope.launch {
            val texts = withContext(Dispatchers.Default) {
                // A failure to produce the pictures counts as no pictures, and ends in "No QR code
                // found". The same text from two codes is handled once.
                runCatching { pictures() }.getOrDefault(emptyList()).flatMap(QrReader::read).distinct()
            }
            // Texts starting with "kone:" in any case are keys. They are never imported as nodes
            // or subscriptions.
            val keys = texts.filter { it.startsWith("kone:", ignoreCase = true) }
            val links = texts.filterNot(keys::contains)
                .mapNotNull { text -> SubscriptionContent.linkOf(text)?.let { text to it } }
                .toMap()
            // What is neither a key nor a subscription link is taken as node text and parsed by
            // importText.
            val nodes = texts.filterNot { it in keys || links.containsKey(it) }

            // One link, one subscription.
            val refusals = links.values.distinct().mapNotNull(host::addSubscription)
            // Two codes with the same link make one subscription, so two codes and one refusal
            // count as zero added.
            val subscriptions = links.values.distinct().size - refusals.size

            // Subscriptions are already added above. When nodes were also found, only importText
            // reports, so the subscription count goes unsaid.
            when {
                texts.isEmpty() -> say(tr("No QR code found {0}", where), good = false)
                nodes.isNotEmpty() -> importText(nodes.joinToString("\n")) // says how many it took
                subscriptions > 0 -> say(
                    if (subscriptions == 1) tr("Subscription added from the QR code")
                    else tr("{0} subscriptions added from the QR codes", subscriptions),
                    good = true,
                )
                refusals.isNotEmpty() -> say(refusals.first(), good = false)
                else -> say(
                    tr("This QR code is a KOne key, not a node: enter it where KOne asks for a key"),
                    good = false,
                )
            }
        }
    }

    private fun say(message: String, good: Boolean) {
        host.tell(message, !good)
        host.imported(message, good)
    }

    /** Remove a node and make sure traffic stops using it. */
    fun remove(tag: String) {
        if (tag !in host.imported) return
        scope.launch {
            withContext(Dispatchers.IO) { imports.remove(tag) }
            // The selection is read before nodesChanged is told the node is gone, so it is checked
            // as it was at removal.
            val wasUsed = host.selected == tag
            host.nodesChanged(gone = tag)
            // A removed node that was selected needs a restart.
            if (wasUsed) host.restart()
        }
    }

    /** Copy a node of ours as a link. */
    fun copyLink(tag: String, copy: (String) -> Unit) {
        val own = host.own()
        // A tag that is not ours is ignored without a message.
        if (tag !in own.theirs) return
        val link = link(own, tag)
        if (link == null) {
            host.tell(tr("This node cannot be written as a link"), true)
            return
        }
        copy(link)
        host.tell(tr("Link copied"), false)
    }

    /** Open `tag`'s QR code, or close the dialog with null. */
    fun showQr(tag: String?) {
        if (tag == null) {
            qr = null
            host.refresh()
            return
        }
        val own = host.own()
        if (tag !in own.theirs) return
        val text = link(own, tag)
        // Only a link that fits in a QR code is shown.
        val scannable = text != null && qrModules(text) != null
        if (!scannable) {
            host.tell(tr("This node cannot be shown as a QR code"), true)
            return
        }
        // `scannable` implies `text` is not null.
        qr = NodeQr(name = host.nameOf(tag), link = text!!)
        host.refresh()
    }

    /** The open QR code for this screen. Null while it is closed. */
    var qr: NodeQr? = null
        private set

    /**
     * Node editing: the open editor for this screen, or null when closed. `tag` is null for the
     * form that adds one.
     */
    var editing: NodeEditing? = null
        private set

    /** Open an empty form that will add a node. The selection is not touched. */
    fun add() {
        editing = NodeEditing(tag = null, draft = NodeDraft())
        host.refresh()
    }

    /** Open an existing node for editing. A node with settings the form cannot show is not opened. */
    fun edit(tag: String) {
        val index = host.imported.indexOf(tag)
        // A tag missing from `imported` gives index -1, and getOrNull turns that into a silent
        // return.
        val outbound = imports.all.getOrNull(index) ?: return
        // The tag is kept apart from the settings the form reads; the shown name comes from
        // nameOf.
        val draft = NodeForm.read(JsonObject(outbound - "tag"), host.nameOf(tag))
        if (draft == null) {
            host.tell(tr("This node has settings the form cannot show"), true)
            return
        }
        editing = NodeEditing(tag = tag, draft = draft)
        host.refresh()
    }

    fun cancel() {
        editing = null
        host.refresh()
    }

    /**
     * Check a draft, then check that its node is accepted when merged into the managed
     * configuration. Only an accepted node is saved.
     */
    fun save(draft: NodeDraft) {
        val current = editing ?: return
        val built = NodeForm.build(draft)
        val outbound = built.getOrElse {
            editing = current.copy(draft = draft, error = it.message ?: tr("The node is not complete"))
            host.refresh()
            return
        }
        val managed = host.managed
        if (managed == null) {
            // Said in the form where the node was written, not in the status line.
            editing = current.copy(draft = draft, error = tr("Waiting for the console's nodes"))
            host.refresh()
            return
        }
        editing = current.copy(draft = draft, error = null, saving = true)
        host.refresh()
        scope.launch {
            val local = JsonObject(outbound - "tag")
            val name = tagOf(outbound).orEmpty()
            // The check uses the outbound with its tag, merged into the managed configuration. The
            // saved copy has its tag split off into `name`.
            val acceptable = withContext(Dispatchers.IO) { host.accepts(Merge.into(managed, listOf(listOf(outbound))).source) }
            val saved = acceptable && withContext(Dispatchers.IO) {
                val editedTag = current.tag
                if (editedTag == null) imports.addOutbounds(listOf(local to name)) > 0
                else imports.replace(host.imported.indexOf(editedTag), local, name)
            }
            if (!saved) {
                // This copies the editor as it is now. If it was closed during the save, it stays
                // closed.
                editing = editing?.copy(
                    error = if (acceptable) tr("This node is already here") else tr("sing-box does not accept this node"),
                    saving = false,
                )
                host.refresh()
                return@launch
            }
            editing = null
            // A new node has no tag to compare, so it never restarts anything.
            val editedTag = current.tag ?: return@launch host.nodesChanged().also {
                host.tell(tr("Node added"), false)
            }
            // Restart if the edited node is the one in use.
            val still = host.selected == editedTag || host.inUse() == editedTag
            host.nodesChanged()
            host.tell(tr("Node saved"), false)
            if (still) host.restart()
        }
    }

    /** Every node of ours written out as a link, one per line. */
    fun exportLinks(): String {
        val own = host.own()
        return own.outbounds
            .mapNotNull { outbound ->
                val tag = tagOf(outbound)
                // Nodes without a tag, nodes not ours, and nodes the writer cannot express are
                // skipped, so the export can be shorter than the list or empty.
                if (tag == null || tag !in own.theirs) null
                else ShareLinkWriter.write(JsonObject(outbound - "tag"), name = host.nameOf(tag))
            }
            .joinToString("\n")
    }

    private fun link(own: Own, tag: String): String? {
        if (tag !in own.theirs) return null
        val outbound = own.outbounds.firstOrNull { tagOf(it) == tag } ?: return null
        return ShareLinkWriter.write(JsonObject(outbound - "tag"), name = host.nameOf(tag))
    }

    /**
     * Null when the tag is absent, not a primitive, or JSON null.
     */
    private fun tagOf(outbound: JsonObject) = (outbound["tag"] as? JsonPrimitive)?.contentOrNull
}
