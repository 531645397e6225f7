/*
 * Packs nine separate coroutine bodies into one suspend lambda, and stateId picks the body: values
 * 0 through 7 each have their own branch, and any other value falls to the last one. A caller
 * invokes the lambda with an argument and a completion. invoke calls create to build a fresh
 * instance bound to that argument and completion, then starts it by resuming with Unit. In resume,
 * each body is a small state machine: label 0 runs the first step and stores the next label before
 * every suspending call, so a later resume continues after that call. The fields receiver and
 * captured carry each body's inputs, and body 4 also uses receiver to remember its consumer across
 * a suspension.
 */
package app.coroutines

import channelflows.ChannelSource
import channelflows.FlowWrapper
import channels.ChannelConstants
import channels.ChannelSender
import channels.Segment
import channels.SegmentChannel
import flows.DataCollector
import flows.DataFlow
import java.util.concurrent.atomic.AtomicInteger
import jobs.Jobs
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import lambdas.SuspendLambda
import prefs.PrefsSnapshot
import results.ResultChecks
import storage.DataStorage
import store.EditAction
import store.FlowValue
import store.StoreController
import store.StoreEvent
import store.StoreInitializer
import store.StoreOperations
import targets.CollectTarget
import work.WorkQueue

/**
 * Suspend lambda that holds several coroutine bodies; [stateId] selects the one that runs.
 */
@Suppress("UNCHECKED_CAST")
class FlowContinuation : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume step within the chosen body. 0 means not yet started. It is set before each
     * suspending call so the next resume picks up after that call, and any unexpected value raises
     * the "resume before invoke" error.
     */
    @JvmField
    var label: Int = 0

    /**
     * Fixed at construction and read by invoke, create and resume to select the body; create turns
     * any value outside 0..7 into 8.
     */
    @JvmField
    val stateId: Int

    /**
     * Input bound when this lambda was built and passed unchanged by create to each new instance,
     * for example the collect target for body 0, the migrations list for body 1 or the WorkQueue
     * for body 4.
     */
    @JvmField
    val captured: Any?

    @JvmField
    var receiver: Any? = null

    /**
     * Builds body 2 directly: stateId is forced to 2, the block goes into receiver and the
     * FlowValue into captured.
     */
    constructor(block: Function2<Any?, Any?, Any?>?, value: FlowValue?, completion: Continuation<Any?>?) : super(2, completion) {
        stateId = 2
        receiver = block
        captured = value
    }

    /**
     * General form used by create for most bodies, with receiver taken either from this instance
     * or from the invoke argument.
     */
    constructor(receiver: Any?, captured: Any?, completion: Continuation<Any?>?, stateId: Int) : super(2, completion) {
        this.stateId = stateId
        this.receiver = receiver
        this.captured = captured
    }

    /**
     * receiver stays null here; for stateIds 1, 3, 6, 7 and 8 create passes the invoke argument
     * to the constructor above instead.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, stateId: Int) : super(2, completion) {
        this.stateId = stateId
        this.captured = captured
    }

    /**
     * For stateIds 0, 2, 4 and 5 the argument is cast to CoroutineScope, but create does not use
     * it: those bodies keep this instance's receiver, or none for body 4.
     */
    override fun invoke(value: Any?, completion: Any?): Any? = when (stateId) {
        0 -> (create(completion as Continuation<Any?>, value as CoroutineScope?) as FlowContinuation).resume(Unit)
        1 -> (create(completion as Continuation<Any?>, value as StoreInitializer?) as FlowContinuation).resume(Unit)
        2 -> (create(completion as Continuation<Any?>, value as CoroutineScope?) as FlowContinuation).resume(Unit)
        3 -> (create(completion as Continuation<Any?>, value as StoreEvent?) as FlowContinuation).resume(Unit)
        4 -> (create(completion as Continuation<Any?>, value as CoroutineScope?) as FlowContinuation).resume(Unit)
        5 -> (create(completion as Continuation<Any?>, value as CoroutineScope?) as FlowContinuation).resume(Unit)
        6 -> (create(completion as Continuation<Any?>, value as ChannelSender?) as FlowContinuation).resume(Unit)
        7 -> (create(completion as Continuation<Any?>, value as DataCollector?) as FlowContinuation).resume(Unit)
        else -> (create(completion as Continuation<Any?>, value) as FlowContinuation).resume(Unit)
    }

    /**
     * Returns a new instance rather than reusing this one, so each invocation has its own label
     * and receiver while the template keeps its captured value.
     */
    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> = when (stateId) {
        0 -> FlowContinuation(this.receiver, captured, completion, 0)
        1 -> FlowContinuation(receiver, captured, completion, 1)
        2 -> FlowContinuation(this.receiver as Function2<Any?, Any?, Any?>?, captured as FlowValue?, completion)
        3 -> FlowContinuation(receiver, captured, completion, 3)
        4 -> FlowContinuation(captured, completion, 4)
        5 -> FlowContinuation(this.receiver, captured, completion, 5)
        6 -> FlowContinuation(receiver, captured, completion, 6)
        7 -> FlowContinuation(receiver, captured, completion, 7)
        else -> {
            FlowContinuation(receiver, captured, completion, 8)
        }
    }

    /**
     * data is the outcome of the last suspension; throwOnFailure rethrows a failed result inside
     * the body before any work continues.
     */
    override fun resume(data: Any?): Any? {
        // Every suspending call below is compared by identity against this marker to decide
        // whether to return it upward.
        val suspended = COROUTINE_SUSPENDED
        when (stateId) {
            0 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(data)
                        val flow = receiver as DataFlow
                        // Body 0 collects the DataFlow held in receiver into a ValueCollector
                        // wrapping the captured target.
                        val collector = ValueCollector(captured as CollectTarget?)
                        // Set before the call so that, if collect suspends, the later resume lands
                        // in the label-1 branch and only checks for failure.
                        label = 1
                        if (flow.collect(collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultChecks.throwOnFailure(data)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                // Reached both when collect finished without suspending and after a resume, so the
                // body's result is always Unit.
                return Unit
            }

            1 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(data)
                        val initializer = receiver as StoreInitializer
                        val migrations = captured as List<*>
                        label = 1
                        // Body 1 applies the captured migrations list through the initializer that
                        // arrived as the invoke argument.
                        if (StoreOperations.runMigrations(migrations, initializer, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultChecks.throwOnFailure(data)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            2 -> {
                val result: Any?
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(data)
                        val block = receiver as Function2<Any?, Any?, Any?>
                        val value = (captured as FlowValue).value
                        label = 1
                        // Body 2 passes the FlowValue's value to the block. A direct result is
                        // returned as is; if the block suspends, the value delivered by resume
                        // becomes the result.
                        result = block.invoke(value, this)
                        if (result === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        ResultChecks.throwOnFailure(data)
                        result = data
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return result
            }

            3 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(data)
                        val event = receiver as StoreEvent
                        val controller = captured as StoreController
                        label = 1
                        // Body 3 hands the event from the invoke argument to the captured
                        // controller.
                        if (StoreController.handle(controller, event, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultChecks.throwOnFailure(data)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            4 -> {
                // Body 4 takes items from queue.channel and feeds each to queue.consumer while
                // queue.remaining stays above zero. Label 1 means it is suspended waiting for an
                // item, and label 2 means it is suspended inside the consumer.
                val queue = captured as WorkQueue
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            error("call to 'resume' before 'invoke' with coroutine")
                        }
                        ResultChecks.throwOnFailure(data)
                    } else {
                        // Resumed with a received item: the consumer was saved in receiver before
                        // suspending, so it is read back here.
                        val consumer = receiver as FlowContinuation
                        ResultChecks.throwOnFailure(data)
                        // Cleared before calling the consumer so receiver does not hold it while
                        // label 2 is active.
                        receiver = null
                        label = 2
                        if (consumer.invoke(data, this) === suspended) {
                            return suspended
                        }
                    }
                    // Each finished item decrements the count: with remaining at 3, three consumer
                    // calls end the body with Unit; otherwise control drops into the receive loop.
                    if ((queue.remaining.value as AtomicInteger).decrementAndGet() == 0) {
                        return Unit
                    }
                } else {
                    ResultChecks.throwOnFailure(data)
                    // On first entry the count must already be positive, else the body fails with
                    // a check error.
                    if ((queue.remaining.value as AtomicInteger).get() <= 0) {
                        error("Check failed.")
                    }
                }
                // Take items from the channel one by one and hand each to the consumer
                // until the remaining count drops to zero.
                receive@ while (true) {
                    // Throws if the queue's scope has been cancelled; this is checked before every
                    // receive, including after each consumed item.
                    queue.scope.coroutineContext.ensureActive()
                    val consumer = queue.consumer
                    val channel = queue.channel
                    // Stored together with label 1 before a possible suspension, so a resume
                    // carrying an item knows which consumer to call.
                    receiver = consumer
                    label = 1
                    val statusUpdater = SegmentChannel.statusUpdater
                    val counterUpdater = SegmentChannel.counterUpdater
                    val segmentUpdater = SegmentChannel.segmentUpdater
                    var segment: Segment = segmentUpdater.get(channel)
                    while (!channel.isClosed(statusUpdater.get(channel), true)) {
                        // getAndIncrement claims a unique index; the segment and the cell come
                        // from division and remainder, so with a segment size of 32, index 70
                        // gives segment 2, cell 6.
                        val index = counterUpdater.getAndIncrement(channel)
                        val segmentId = index / ChannelConstants.SEGMENT_SIZE
                        val cell = (index % ChannelConstants.SEGMENT_SIZE).toInt()
                        if (segment.id != segmentId) {
                            // A null result from findSegment means this index cannot be used, so
                            // the loop claims the next one.
                            segment = channel.findSegment(segmentId, segment) ?: continue
                        }
                        // First attempt without a waiter. RETRY means the cell is unusable and
                        // another index is needed, NEEDS_WAITER means nothing is available yet,
                        // and any other non-STORED value is the received element.
                        var received = channel.updateCell(segment, cell, index, null)
                        if (received !== ChannelConstants.STORED) {
                            if (received === ChannelConstants.RETRY) {
                                // Earlier segments are cleaned only when the index is below
                                // channel.limit().
                                if (index < channel.limit()) {
                                    segment.cleanPrev()
                                }
                                continue
                            }
                            if (received === ChannelConstants.NEEDS_WAITER) {
                                // Nothing available yet: suspend with a cancellable waiter.
                                val waiter = Jobs.cancellableOf(intercepted())
                                try {
                                    // Tries the same cell again, now with the waiter. STORED means
                                    // the waiter is parked there, and onCancel registers that cell
                                    // for cleanup if the waiter is cancelled.
                                    val outcome = channel.updateCell(segment, cell, index, waiter)
                                    if (outcome === ChannelConstants.STORED) {
                                        waiter.onCancel(segment, cell)
                                    } else if (outcome === ChannelConstants.RETRY) {
                                        if (index < channel.limit()) {
                                            segment.cleanPrev()
                                        }
                                        // The cell became unusable, so the loop keeps claiming
                                        // fresh indices with the same waiter until the waiter is
                                        // parked, gets an element or the channel closes.
                                        var current: Segment = segmentUpdater.get(channel)
                                        while (true) {
                                            if (channel.isClosed(statusUpdater.get(channel), true)) {
                                                val cause = channel.closeCause()
                                                // On a closed channel the waiter is resumed with the
                                                // close cause as a failure.
                                                waiter.resumeWith(Result.failure<Any?>(cause))
                                                break
                                            }
                                            val nextIndex = counterUpdater.getAndIncrement(channel)
                                            val nextSegmentId = nextIndex / ChannelConstants.SEGMENT_SIZE
                                            val nextCell = (nextIndex % ChannelConstants.SEGMENT_SIZE).toInt()
                                            val nextSegment: Segment
                                            if (current.id != nextSegmentId) {
                                                nextSegment = channel.findSegment(nextSegmentId, current) ?: continue
                                            } else {
                                                nextSegment = current
                                            }
                                            val nextOutcome = channel.updateCell(nextSegment, nextCell, nextIndex, waiter)
                                            if (nextOutcome === ChannelConstants.STORED) {
                                                waiter.onCancel(nextSegment, nextCell)
                                                break
                                            }
                                            if (nextOutcome === ChannelConstants.RETRY) {
                                                if (nextIndex < channel.limit()) {
                                                    nextSegment.cleanPrev()
                                                }
                                                current = nextSegment
                                                continue
                                            }
                                            // Once a waiter is supplied this outcome is not
                                            // allowed, so it fails immediately.
                                            if (nextOutcome === ChannelConstants.NEEDS_WAITER) {
                                                throw IllegalStateException("unexpected")
                                            }
                                            nextSegment.cleanPrev()
                                            // An element was available right away, so the waiter
                                            // is completed with it directly.
                                            waiter.resumeValue(nextOutcome, null)
                                            break
                                        }
                                    } else {
                                        // The waiter attempt returned an element directly; the
                                        // previous segments are cleaned and the waiter is resumed
                                        // with it.
                                        segment.cleanPrev()
                                        waiter.resumeValue(outcome, null)
                                    }
                                } catch (e: Throwable) {
                                    // On any exception the waiter is released and the exception
                                    // propagates.
                                    waiter.release()
                                    throw e
                                }
                                // Yields either the element, if the waiter was already resumed, or
                                // the suspension marker if it is still parked.
                                received = waiter.result()
                            } else {
                                segment.cleanPrev()
                            }
                            // Suspending here relies on label 1 and receiver having been set
                            // above, so the resumed item reaches the label-1 branch.
                            if (received === suspended) {
                                return suspended
                            }
                            receiver = null
                            label = 2
                            if (consumer.invoke(received, this) === suspended) {
                                return suspended
                            }
                            if ((queue.remaining.value as AtomicInteger).decrementAndGet() == 0) {
                                return Unit
                            }
                            // Restarts the outer loop, which re-checks cancellation and reloads
                            // the consumer and the channel.
                            continue@receive
                        }
                        // A STORED result from the waiter-less attempt is not expected.
                        error("unexpected")
                    }
                    // The inner loop only exits when the channel is closed, so the body ends by
                    // throwing its close cause.
                    throw channel.closeCause()
                }
            }

            5 -> {
                // Body 5 runs one edit on storage.store. The storage's editing flag rejects an
                // edit started while another is in progress.
                val storage = receiver as DataStorage
                val editing = storage.editing
                val outcome: Any?
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(data)
                        if (editing.get() == true) {
                            error("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
                        }
                        // Set before the edit starts. Every exit clears it: a throw here, a failed
                        // resume, a failed cast or success. It stays set only while the edit is
                        // suspended.
                        editing.set(true)
                        outcome = try {
                            val store = storage.store
                            // The captured function becomes the edit action handed to
                            // editPreferences.
                            val action = EditAction(captured as Function1<Any?, Any?>?, null, 2)
                            label = 1
                            StoreOperations.editPreferences(store, action, this)
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                        // The edit flag stays set while the edit is suspended.
                        if (outcome === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        outcome = try {
                            ResultChecks.throwOnFailure(data)
                            data
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                // The cast sits inside try so that a cast failure also clears the editing flag
                // before rethrowing.
                val snapshot = try {
                    outcome as PrefsSnapshot?
                } catch (e: Throwable) {
                    editing.set(false)
                    throw e
                }
                editing.set(false)
                return snapshot
            }

            6 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(data)
                        val sender = receiver as ChannelSender
                        val source = captured as ChannelSource
                        label = 1
                        // Body 6 has the captured source send its items into the sender that
                        // arrived as the invoke argument.
                        if (source.collectTo(sender, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultChecks.throwOnFailure(data)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            7 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(data)
                        val collector = receiver as DataCollector
                        val wrapper = captured as FlowWrapper
                        label = 1
                        // Body 7 collects the wrapper's upstream flow directly into the collector
                        // from the invoke argument.
                        if (wrapper.upstream.collect(collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultChecks.throwOnFailure(data)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            else -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(data)
                        // Body 8 emits the invoke argument stored in receiver into the captured
                        // collector.
                        val value = receiver
                        val collector = captured as DataCollector
                        label = 1
                        if (collector.emit(value, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultChecks.throwOnFailure(data)
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
        }
    }
}
