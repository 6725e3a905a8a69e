package cc.selnobex.kone.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.use
import cc.selnobex.kone.AddHostAction
import cc.selnobex.kone.AddNameServerAction
import cc.selnobex.kone.SetDirectDnsRef
import cc.selnobex.kone.SetRemoteDnsRef
import cc.selnobex.kone.app.withFreshModel
import kotlin.test.Test
import kotlin.test.assertEquals

/** The network part of the Settings page, wired to the model as Main wires it. */
class NetworkPageTest {
    private fun ImageComposeScene.all(): List<SemanticsNode> {
        render()
        fun below(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::below)
        return semanticsOwners.flatMap { below(it.rootSemanticsNode) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    /** Types [text] into the [field]th entry field and presses the [button]th button named [go]. */
    private fun ImageComposeScene.enter(field: Int, text: String, go: String, button: Int) {
        all().filter { SemanticsActions.SetText in it.config }[field].config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        all().filter { SemanticsActions.OnClick in it.config && it.text() == go }[button].config[SemanticsActions.OnClick].action!!()
    }

    private fun ImageComposeScene.messages() = all().count { it.text() == "That entry is not valid" }

    @Test
    fun `a wrong DNS entry or host line is refused with the page's message, and a right one is listed`() = withFreshModel {
        val before = network
        val page = NetworkActions(SetRemoteDnsRef(this), SetDirectDnsRef(this), onAddHost = AddHostAction(this), onAddNameServer = AddNameServerAction(this))
        val state = SettingsState(Appearance.Light, autostart = null, version = "1.0.0", update = UpdateState.Off)
        ImageComposeScene(900, 3000) { SettingsView(state, SettingsActions(), network, page) }.use { scene ->
            // The fields stand in order: remote DNS, direct DNS, hosts, name servers.
            scene.enter(1, "dns.example.com", "Set", 1)
            assertEquals(1, scene.messages())
            scene.enter(2, "files.example", "Add", 0)
            assertEquals(2, scene.messages())
            assertEquals(before, network)
            // The accepted line clears its field and its mark, and joins the list.
            scene.enter(2, "10.0.0.7 files.example", "Add", 0)
            assertEquals(1, scene.messages())
            assertEquals(1, scene.all().count { it.text() == "files.example  10.0.0.7" })
        }
    }
}
