/*
 * Anything values can be sent to, with one call per value and a continuation.
 */
package targets

import kotlin.coroutines.Continuation

interface CollectTarget {
    fun send(value: Any?, continuation: Continuation<Any?>): Any?
}
