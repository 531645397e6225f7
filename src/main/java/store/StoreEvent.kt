package store

import kotlinx.coroutines.CompletableDeferred

/** An update of the store: the block to run on the current value, and the acknowledgement of its result. */
class StoreEvent(@JvmField val block: Function2<Any?, Any?, Any?>, @JvmField val ack: CompletableDeferred<Any?>)
