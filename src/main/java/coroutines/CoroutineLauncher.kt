/*
 * The scope is app-wide and never cancelled here, so launched calls outlive any screen.
 */
package coroutines

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Runs blocks on the main thread, where card states are set. */
object CoroutineLauncher {
    private val scope = MainScope()

    fun launch(block: suspend () -> Unit) = scope.launch { block() }
}
