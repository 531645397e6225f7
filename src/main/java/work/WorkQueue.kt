package work

import app.coroutines.FlowContinuation
import channels.SegmentChannel
import holders.Holder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hands each element offered to the consumer, one at a time: the consumer loop (FlowContinuation's
 * stateId 4) runs while remaining, the count of elements not yet consumed, is above 0.
 */
class WorkQueue(
    @JvmField val scope: CoroutineScope,
    @JvmField val channel: SegmentChannel,
    @JvmField val consumer: FlowContinuation,
    @JvmField val remaining: Holder,
) {
    fun offer(element: Any?) {
        channel.send(element, Continuation(scope.coroutineContext) {})
        if ((remaining.value as AtomicInteger).getAndIncrement() == 0) {
            scope.launch {
                suspendCoroutineUninterceptedOrReturn<Any?> { c -> FlowContinuation(this@WorkQueue, null, 4).invoke(scope, c) }
            }
        }
    }
}
