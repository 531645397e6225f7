package app.coroutines

import flows.DataCollector
import kotlin.coroutines.Continuation
import targets.CollectTarget

/** A DataCollector that sends each value to its target. */
class ValueCollector(@JvmField val target: CollectTarget?) : DataCollector {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = target!!.send(value, continuation)
}
