/*
 * Receives each value a flow emits, along with the caller's continuation.
 */
package flows

import kotlin.coroutines.Continuation

fun interface DataCollector {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}
