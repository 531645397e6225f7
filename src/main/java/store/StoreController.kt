/*
 * update queues a StoreEvent on a WorkQueue backed by a SegmentChannel, then waits on the event's
 * deferred. handle, given an event, runs the migrations if needed, runs the block on current,
 * stores the result and completes the deferred with it, or fails the deferred with whatever was
 * thrown. current is the only state shared between updates.
 */
package store

import app.coroutines.FlowContinuation
import channels.SegmentChannel
import holders.Holder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import work.WorkQueue

/**
 * Holds a store's current value and runs its updates one at a time; the first update runs the
 * migrations on the initial value (again after a failed first time).
 */
class StoreController(scope: CoroutineScope, @JvmField val initial: Any?, @JvmField val migrations: List<Function2<Any?, Any?, Any?>>) {
    @Volatile
    @JvmField
    var current: FlowValue? = null

    private val queue = WorkQueue(scope, SegmentChannel(), FlowContinuation(this, null, 3), Holder(AtomicInteger(0)))

    /**
     * The caller suspends until the acknowledgement completes, so it gets the block's result or
     * the block's exception.
     */
    fun update(block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? = suspend {
        val ack = CompletableDeferred<Any?>()
        queue.offer(StoreEvent(block, ack))
        ack.await()
    }.startCoroutineUninterceptedOrReturn(continuation)

    companion object {
        fun handle(controller: StoreController, event: StoreEvent, continuation: Continuation<Any?>): Any? = suspend {
            try {
                // current stays null until the first run succeeds, so a migration failure, caught
                // below, leaves it null and the next event runs the migrations again from the
                // initial value.
                if (controller.current == null) {
                    val initializer = StoreInitializer(controller.initial)
                    suspendCoroutineUninterceptedOrReturn<Any?> { c ->
                        FlowContinuation(controller.migrations, null, 1).invoke(initializer, c)
                    }
                    controller.current = FlowValue(initializer.value)
                }
                val result = suspendCoroutineUninterceptedOrReturn<Any?> { c ->
                    FlowContinuation(event.block, controller.current, null).invoke(null, c)
                }
                // Each block sees the previous block's result; for example, 100 increments
                // starting from 0 leave current at 100.
                controller.current = FlowValue(result)
                event.ack.complete(result)
            } catch (e: Throwable) {
                // The failure goes to the waiting caller through the deferred, so handle itself
                // still completes normally.
                event.ack.completeExceptionally(e)
            }
        }.startCoroutineUninterceptedOrReturn(continuation)
    }
}
