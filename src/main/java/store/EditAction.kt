/*
 * A suspend lambda that applies a transform to the value it is invoked with and completes with
 * Unit, dropping whatever the transform returns. invoke copies this template onto the given
 * completion, sets the value as receiver, and runs the body at once.
 */
package store

import kotlin.coroutines.Continuation
import lambdas.SuspendLambda
import results.ResultChecks

/** Suspend lambda that runs transform on the mutable map it is invoked with. */
@Suppress("UNCHECKED_CAST")
class EditAction(@JvmField val transform: Function1<Any?, Any?>?, completion: Continuation<Any?>?, arity: Int) :
    SuspendLambda(arity, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var receiver: Any? = null

    override fun invoke(value: Any?, completion: Any?): Any? =
        (create(completion as Continuation<Any?>, value) as EditAction).resume(Unit)

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> =
        EditAction(transform, completion, arity).also { it.receiver = receiver }

    override fun resume(data: Any?): Any? {
        // A failure handed in on resumption is rethrown before the transform runs.
        ResultChecks.throwOnFailure(data)
        transform!!.invoke(receiver)
        return Unit
    }
}
