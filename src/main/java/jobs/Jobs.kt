package jobs

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

object Jobs {
    fun ensureActive(context: CoroutineContext) = context.ensureActive()

    fun cancellableOf(c: Continuation<Any?>): CancellableWaiter = CancellableWaiter(c)
}
