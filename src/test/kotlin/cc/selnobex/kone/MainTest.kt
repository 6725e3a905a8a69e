/*
 * Tests the entry point's glue with no window open. The hand-over test claims SingleInstance on a
 * temporary data folder, then starts real child JVMs of the program on that same folder. What the
 * children hand over reaches consumeInbox through a channel, and the test polls the model until
 * the change shows. The palette and shortcut tests call queryCommands and the key handlers
 * directly with Compose state objects, then check how that state changes.
 */
package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.Places
import cc.selnobex.kone.app.Preferences
import cc.selnobex.kone.app.Screen
import cc.selnobex.kone.app.SingleInstance
import cc.selnobex.kone.app.StandIns
import cc.selnobex.kone.ui.Command
import cc.selnobex.kone.ui.Page
import cc.selnobex.kone.ui.rank
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Main's glue: the hand-over between starts, the palette's entries and the shortcuts, without a window. */
class MainTest {
    /**
     * Referencing StandIns runs its object initializer before any model here is made.
     */
    init {
        StandIns
    }

    /**
     * Shared by each model and by the inbox consumer; SupervisorJob keeps one failing child from
     * cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * Runs body on the Main dispatcher, which is the scope's own. It then cancels and joins every
     * coroutine in scope before closing the model, so none outlives it.
     */
    private fun withModel(body: suspend AppModel.() -> Unit) = runBlocking(Dispatchers.Main) {
        val model = AppModel(scope, Preferences(Places.data))
        try {
            model.body()
        } finally {
            scope.coroutineContext.job.cancelAndJoin()
            model.close()
        }
    }

    /** Starts KOne's main in another JVM with [args] and the data folder [data]; gives its exit code. */
    private fun start(data: File, vararg args: String): Int {
        // The child uses this JVM's own Java and class path, so it runs the code under test.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Headless, so the child needs no display; kone.data points it at the folder the test
        // claimed, and its output is thrown away.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
            "-Dkone.data=$data", "cc.selnobex.kone.MainKt", *args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // A child still alive after 60 seconds is killed, so the test ends on its exit code
        // instead of hanging.
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
        return process.waitFor()
    }

    @Test
    fun `a second start hands its link, or show, to the first, which opens the key screen with the link, and exits`() =
        withModel {
            val data = Files.createTempDirectory("instance").toFile()
            // Unlimited, so trySend from the claim callback never fails for want of room.
            val inbox = Channel<String>(Channel.UNLIMITED)
            // The first start, as Main claims it.
            assertTrue(SingleInstance(data).claim("show") { inbox.trySend(it) })
            // Minimized at first, so a restored window shows that the hand-over brought it
            // forward.
            val window = WindowState(isMinimized = true)
            val shown = mutableStateOf(false)
            // consumeInbox runs in scope until withModel cancels it, turning each message into
            // model and window changes.
            scope.launch { consumeInbox(inbox, this@withModel, window, shown) }
            val link = "kone://claim?server=console.example.com&code=KONE-TEST-0001"
            // The link goes over even from a start at sign-in.
            assertEquals(0, start(data, "--tray", link))
            // Polls every 50 ms; after 20 seconds withTimeout throws and the test fails.
            withTimeout(20_000) { while (key.key != link) delay(50) }
            assertEquals(Screen.Key, screen)
            assertTrue(shown.value && !window.isMinimized)
            // A plain start hands over "show", which brings the window forward.
            shown.value = false
            assertEquals(0, start(data))
            withTimeout(20_000) { while (!shown.value) delay(50) }
        }

    /** The palette's entries as it shows them: Main's queryCommands, ranked by the palette. */
    private fun AppModel.palette(query: String, page: MutableState<Page>): List<Command> {
        // Any read of window throws, so building the commands would fail if it touched the window.
        val noWindow = object : FrameWindowScope {
            override val window: ComposeWindow get() = error("no window here")
        }
        // Found by its exact parameter types with access checks off, and invoked with a null
        // receiver because it is a top-level function.
        @Suppress("UNCHECKED_CAST")
        val all = Class.forName("cc.selnobex.kone.MainKt").getDeclaredMethod("queryCommands",
            AppModel::class.java, FrameWindowScope::class.java, MutableState::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(null, this, noWindow, page, query) as List<Command>
        return rank(all, query)
    }

    @Test
    fun `a query with a dot offers checking and looking up the site first, one without offers neither`() = withModel {
        val page = mutableStateOf(Page.Dashboard)
        // Example: "Example.com" holds a dot, so its first two entries are Check and Look up, with
        // the name in lower case.
        assertEquals(listOf("Check example.com", "Look up example.com"), palette("Example.com", page).take(2).map { it.title })
        val plain = palette("example", page)
        assertTrue(plain.none { it.title.startsWith("Check") || it.title.startsWith("Look up") })
        // A page is one entry away, found by its shortcut too.
        palette("ctrl+3", page).first().run()
        assertEquals(Page.Rules, page.value)
    }

    /**
     * This KeyEvent constructor needs the opt-in; the defaults give a Ctrl key-down.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, ctrl: Boolean = true, type: KeyEventType = KeyEventType.KeyDown) =
        KeyEvent(key, type, isCtrlPressed = ctrl)

    @Test
    fun `Ctrl and a number jump to the rail's pages, Ctrl+K toggles the palette, only on the dashboard`() = withModel {
        val palette = mutableStateOf(false)
        val page = mutableStateOf(Page.Dashboard)
        // The handler is given the model itself, so setting screen below changes what the same
        // handler does.
        val shortcuts = ShortcutHandler(this, palette, page)
        screen = Screen.Key
        // A false result means the key is passed on; on the key screen Ctrl+K does nothing.
        assertFalse(shortcuts(key(Key.K)))
        screen = Screen.Dashboard
        assertTrue(shortcuts(key(Key.K)))
        assertTrue(palette.value)
        val keys = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six)
        // Records the page after each press: One to Six map to the rail's six pages in order.
        val pages = keys.map { assertTrue(shortcuts(key(it))); page.value }
        assertEquals(listOf(Page.Dashboard, Page.Nodes, Page.Rules, Page.Log, Page.Tools, Page.Settings), pages)
        // A jump closed the palette; a seventh number, a key without Ctrl and a key-up pass on.
        assertFalse(palette.value)
        assertFalse(shortcuts(key(Key.Seven)))
        assertFalse(shortcuts(key(Key.One, ctrl = false)))
        assertFalse(shortcuts(key(Key.K, type = KeyEventType.KeyUp)))
        assertEquals(Page.Settings, page.value)
    }

    @Test
    fun `Esc takes down an open menu and the panel, and passes on otherwise`() {
        val menu = mutableStateOf(true)
        val escape = key(Key.Escape, ctrl = false)
        // The first Esc is consumed and closes the menu; once the menu is closed, Esc passes on.
        assertTrue(EscapeMenuHandler(menu)(escape))
        assertFalse(menu.value)
        assertFalse(EscapeMenuHandler(menu)(escape))
        val panel = mutableStateOf(true)
        // Only a key-down counts: the key-up passes on and leaves the panel open.
        assertFalse(EscapeKeyHandler(panel)(key(Key.Escape, ctrl = false, type = KeyEventType.KeyUp)))
        assertTrue(EscapeKeyHandler(panel)(escape))
        assertFalse(panel.value)
    }
}
