/*
 * Wraps a continuation in a new CancellableWaiter, for a receive to park in a channel cell.
 */
package jobs

import kotlin.coroutines.Continuation

object Jobs {
    fun cancellableOf(c: Continuation<Any?>): CancellableWaiter = CancellableWaiter(c)
}
