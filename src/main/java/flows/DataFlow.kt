/*
 * A flow that hands each of its values to a DataCollector when collected.
 */
package flows

import kotlin.coroutines.Continuation

interface DataFlow {
    fun collect(collector: DataCollector, continuation: Continuation<Any?>): Any?
}
