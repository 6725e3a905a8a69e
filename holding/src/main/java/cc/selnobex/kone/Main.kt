package cc.selnobex.kone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import cc.selnobex.kone.app.Crashes
import cc.selnobex.kone.app.Places
import cc.selnobex.kone.app.Preferences
import cc.selnobex.kone.app.SingleInstance
import cc.selnobex.kone.i18n.Strings
import cc.selnobex.kone.ui.Page
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import kotlinx.coroutines.channels.Channel

internal val RAIL = listOf(
    Page.Dashboard,
    Page.Nodes,
    Page.Rules,
    Page.Log,
    Page.Tools,
    Page.Settings,
)

/** The number keys One to Six. */
internal val NUMBERS = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six)

/**
 * Reads [read] while [inSight] holds; while it does not, keeps the value last read, once there
 * is one.
 */
@Composable
fun <T> heldOutOfSight(inSight: () -> Boolean, read: () -> T): State<T> {
    // The one slot holds the last value read; while it is null, read runs even out of sight, so a
    // read that returns null is never held.
    val last = remember { arrayOfNulls<Any>(1) }
    @Suppress("UNCHECKED_CAST")
    return remember { derivedStateOf { if (inSight() || last[0] == null) read().also { last[0] = it } else last[0] as T } }
}

/** The smallest window size. */
internal val MINIMUM = DpSize(960.dp, 620.dp)

fun main(args: Array<String>) {
    // Read before anything composes, so the language is set from the first frame.
    val initialPreferences = Preferences(Places.data)
    Strings.language = initialPreferences.language
    Thread.setDefaultUncaughtExceptionHandler { thread, failure ->
        Crashes.record(failure)
        // Only a crash on the main thread ends the process.
        if (thread.name == "main") {
            // JOptionPane cannot show a dialog on a headless system.
            if (!GraphicsEnvironment.isHeadless()) {
                // A failing dialog must not stop exitProcess from running.
                runCatching {
                    JOptionPane.showMessageDialog(
                        null,
                        "KOne stopped on an error it did not expect (${Crashes.summary(failure)}).\nStarting it again usually works. The details are in ${File(Places.data, "crashes.log")}.",
                        "KOne",
                        JOptionPane.ERROR_MESSAGE,
                    )
                }
            }
            exitProcess(1)
        }
    }
    // The first kone:// link among the arguments, or null.
    val link = args.firstOrNull { it.startsWith("kone://", ignoreCase = true) }
    val atSignIn = "--tray" in args
    // Arguments handed over by later launches, and the starting link.
    val inbox = Channel<String>(Channel.UNLIMITED)
    val instance = SingleInstance(Places.data)
    // Chooses the link if there is one, else "tray" under --tray, else "show"; for example, the
    // arguments "--tray" alone give "tray".
    val mine = link ?: if (atSignIn) "tray" else "show"
    // When claim returns false, main returns before any window is built; the lambda passes
    // arguments from later launches into inbox.
    if (!instance.claim(mine) { argument -> forwardArgument(inbox, argument) }) return
    // The starting link goes the same way as a handed-over one.
    if (link != null) inbox.trySend(link)
    application {
        mainContent(inbox, initialPreferences, atSignIn, this)
    }
}
