package interception

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

object Interception {
    /** c wrapped by its context's interceptor (a dispatcher), so that resuming it dispatches. */
    fun intercepted(c: Continuation<Any?>): Continuation<Any?> =
        c.context[ContinuationInterceptor]?.interceptContinuation(c) ?: c
}
