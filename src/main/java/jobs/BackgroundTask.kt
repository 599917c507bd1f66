/*
 * Work that runs on its own thread, chosen by kind: kind 1 is the shell channel's check-in.
 */
package jobs

import app.exit.ShellChannel

class BackgroundTask(val kind: Int, val target: Any?) : Runnable {

    override fun run() {
        when (kind) {
            1 -> (target as ShellChannel).exchange()
        }
    }
}
