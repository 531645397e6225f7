package lambdas

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import results.ResultChecks

/**
 * Base of the hand-written suspend lambdas: create copies a template onto a completion, resume runs the
 * body from its label, and resumeWith completes the completion once the body no longer suspends.
 */
abstract class SuspendLambda(@JvmField val arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion!!.context

    abstract fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?>

    abstract fun resume(data: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            resume(result.getOrElse { ResultChecks.Failure(it) })
        } catch (e: Throwable) {
            completion!!.resumeWith(Result.failure(e))
            return
        }
        if (outcome !== COROUTINE_SUSPENDED) {
            completion!!.resumeWith(Result.success(outcome))
        }
    }
}
