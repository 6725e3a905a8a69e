/*
 * On Windows, ties started child processes to one job object whose limit kills every member when
 * the job's last handle closes, so children end when this process exits. The kernel32 binding and
 * the job are each built lazily once and then cached, null included. If the system is not Windows,
 * the binding fails to load, the job cannot be created or the kill limit cannot be set, tie
 * silently does nothing.
 */
package cc.selnobex.kone.core

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary

object Children {
    fun tie(process: Process) {
        val api = jobs ?: return
        val handle = job ?: return
        // AssignProcessToJobObject needs a process handle with terminate and set-quota rights;
        // this handle is only needed for the call and is closed right after.
        val opened = Kernel32.INSTANCE.OpenProcess(PROCESS_TERMINATE or PROCESS_SET_QUOTA, false, process.pid().toInt()) ?: return
        api.AssignProcessToJobObject(handle, opened)
        Kernel32.INSTANCE.CloseHandle(opened)
    }

    private val jobs: Jobs? by lazy {
        if (!System.getProperty("os.name").startsWith("Windows")) {
            null
        } else {
            runCatching { Native.load("kernel32", Jobs::class.java) }.getOrNull()
        }
    }

    private val job: WinNT.HANDLE? by lazy {
        val api = jobs ?: return@lazy null
        val created = api.CreateJobObjectW(null, null) ?: return@lazy null
        // The buffer is zeroed so every limit other than the flag set below stays unset.
        val memory = Memory(144)
        memory.clear()
        // LimitFlags of the extended limit information structure
        memory.setInt(16, JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE)
        // A job whose kill limit was not applied is not used, and because the lazy value caches
        // null, creation is never retried.
        if (!api.SetInformationJobObject(created, JOB_OBJECT_EXTENDED_LIMIT_INFORMATION, memory, 144)) null else created
    }

    private const val JOB_OBJECT_EXTENDED_LIMIT_INFORMATION = 9
    private const val JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE = 0x2000
    private const val PROCESS_SET_QUOTA = 0x0100
    private const val PROCESS_TERMINATE = 0x0001

    private interface Jobs : StdCallLibrary {
        fun CreateJobObjectW(attributes: Pointer?, name: String?): WinNT.HANDLE?
        fun SetInformationJobObject(job: WinNT.HANDLE, kind: Int, information: Pointer, length: Int): Boolean
        fun AssignProcessToJobObject(job: WinNT.HANDLE, process: WinNT.HANDLE): Boolean
    }
}
