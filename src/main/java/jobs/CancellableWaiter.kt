package jobs

import channels.ChannelConstants
import channels.Segment
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * One-shot waiter for a receive parked in a channel cell: the first resumption wins; result() hands it
 * back at once when it came before the receiver decided to suspend, else the continuation is resumed later.
 */
class CancellableWaiter(private val delegate: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = delegate.context

    private val resumed = AtomicBoolean(false)
    private val decision = AtomicInteger(UNDECIDED)

    @Volatile
    private var outcome: Result<Any?>? = null

    @Volatile
    private var handle: DisposableHandle? = null

    override fun resumeWith(result: Result<Any?>) {
        if (!resumed.compareAndSet(false, true)) return
        release()
        outcome = result
        if (!decision.compareAndSet(UNDECIDED, RESUMED)) delegate.resumeWith(result)
    }

    fun resumeValue(value: Any?, onCancellation: ((Throwable) -> Unit)?) = resumeWith(Result.success(value))

    /** When the context's Job is cancelled, marks the cell cancelled and fails this waiter. */
    @OptIn(InternalCoroutinesApi::class)
    fun onCancel(segment: Segment, cell: Int) {
        val job = context[Job] ?: return
        handle = job.invokeOnCompletion(onCancelling = true) {
            if (segment.cells.compareAndSet(cell, this, ChannelConstants.CANCELLED)) {
                resumeWith(Result.failure(job.getCancellationException()))
            }
        }
        if (resumed.get()) release()
    }

    fun release() {
        handle?.dispose()
    }

    fun result(): Any? {
        if (decision.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
        return outcome!!.getOrThrow()
    }

    private companion object {
        const val UNDECIDED = 0
        const val SUSPENDED = 1
        const val RESUMED = 2
    }
}
