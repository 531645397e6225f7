/*
 * Exercises the store path from DataStorage.edit through migrations and one-at-a-time updates, and
 * SegmentChannel's send, parked receive, close and cancellation, each driven through
 * FlowContinuation and WorkQueue. A 20-second timeout turns a receive that never resumes into a
 * failure.
 */
package app.coroutines

import channelflows.FlowWrapper
import channels.SegmentChannel
import holders.Holder
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.Timeout
import prefs.PrefsSnapshot
import storage.DataStorage
import store.StoreController
import work.WorkQueue

@Suppress("UNCHECKED_CAST")
class FlowContinuationTest {
    @get:Rule
    val timeout: Timeout = Timeout.seconds(20)

    /**
     * Builds an edit transform that puts key to value in the mutable map handed to it.
     */
    private fun put(key: String, value: Any?) = { map: Any? -> (map as MutableMap<String, Any?>).put(key, value) }

    /**
     * A store that starts from an empty snapshot with the given migrations, on Dispatchers.Default
     * unless a scope is passed.
     */
    private fun storage(vararg migrations: Function2<Any?, Any?, Any?>, scope: CoroutineScope = CoroutineScope(Dispatchers.Default)) =
        DataStorage(StoreController(scope, PrefsSnapshot(emptyMap()), migrations.toList()))

    /**
     * Returns the thrown exception when it is a T and rethrows any other; if nothing is thrown,
     * the test fails.
     */
    private inline fun <reified T : Throwable> assertFails(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return e
            throw e
        }
        fail("nothing thrown")
        // Never reached, since fail throws; it only satisfies the return type.
        throw AssertionError()
    }

    // DataStorage.edit -> StoreOperations.editPreferences -> update -> WorkQueue -> handle -> the migrations once, the block each time
    @Test
    fun editsMigrateOnceAndAnswerEachSnapshot() {
        val runs = AtomicInteger()
        // runs counts calls of the first migration only, so the final check proves the migrations
        // ran once over both edits.
        val first = { value: Any?, _: Any? -> runs.incrementAndGet(); PrefsSnapshot((value as PrefsSnapshot).values + ("v" to 1)) }
        val second = { value: Any?, _: Any? -> PrefsSnapshot((value as PrefsSnapshot).values + ("v" to 2)) }
        val storage = storage(first, second)
        // The migrations set v to 1 and then 2 before the first block runs, so the first snapshot
        // already holds v=2 next to a=1.
        assertEquals(mapOf("v" to 2, "a" to 1), storage.edit(put("a", 1)).values)
        assertEquals(mapOf("v" to 2, "a" to 1, "b" to 2), storage.edit(put("b", 2)).values)
        assertEquals(1, runs.get())
    }

    // Updates from many coroutines run one at a time, each block seeing the previous result
    @Test
    fun concurrentUpdatesRunOneAtATime() = runBlocking<Unit> {
        val controller = StoreController(CoroutineScope(Dispatchers.Default), 0, emptyList())
        // 100 coroutines each add 1 on Default; if two blocks overlapped, both would answer the
        // same number and the set would hold fewer than 100 values.
        val results = (1..100).map {
            async(Dispatchers.Default) { call { c -> controller.update({ value: Any?, _: Any? -> value as Int + 1 }, c) } }
        }.awaitAll()
        assertEquals((1..100).toSet(), results.toSet())
        assertEquals(100, controller.current!!.value)
    }

    @Test
    fun failingMigrationFailsThatEditAndRunsAgainNextTime() {
        val runs = AtomicInteger()
        // Throws on its first run only; after that it passes the value through unchanged.
        val storage = storage({ value: Any?, _: Any? -> if (runs.incrementAndGet() == 1) error("migration failed") else value })
        assertEquals("migration failed", assertFails<IllegalStateException> { storage.edit(put("a", 1)) }.message)
        // The failed edit left the store without a current value, so the migration runs a second
        // time, and the put of the failed edit was never kept.
        assertEquals(mapOf("a" to 1), storage.edit(put("a", 1)).values)
        assertEquals(2, runs.get())
    }

    // On one thread an edit inside an edit fails; the flag is cleared on the way out
    @Test
    fun nestedEditFailsAndClearsTheFlag() {
        // With Unconfined, the consumer launched by the first offer starts on the thread that
        // called edit rather than on another thread.
        val storage = storage(scope = CoroutineScope(Dispatchers.Unconfined))
        val error = assertFails<IllegalStateException> { storage.edit { storage.edit(put("inner", 1)) } }
        assertTrue(error.message!!.startsWith("Don't call JavaDataStorage.edit() from within an existing edit() callback."))
        // The ThreadLocal must hold false here; a never-set null would throw when unboxed instead
        // of passing.
        assertFalse(storage.editing.get())
        assertEquals(mapOf("a" to 1), storage.edit(put("a", 1)).values)
    }

    // A DataFlow collected into a channel; a WorkQueue drains it into a collector
    @Test
    fun collectsAFlowIntoAChannelThatAQueueDrains() = runBlocking<Unit> {
        val channel = SegmentChannel()
        call { c -> FlowContinuation(dataFlowOf(1, 2, 3), channel, null, 0).invoke(this, c) }
        val seen = Collections.synchronizedList(mutableListOf<Any?>())
        // All three values were sent before the drain starts, so its receives find elements in
        // cells 0 to 2 without parking.
        drain(channel, 3) { value, _ -> seen.add(value) }.join()
        assertEquals(listOf(1, 2, 3), seen)
    }

    // A FlowWrapper sends every upstream value into the channel
    @Test
    fun flowWrapperSendsUpstreamIntoTheChannel() = runBlocking<Unit> {
        val channel = SegmentChannel()
        // 40 values span two segments of 32 cells: values 1 to 32 fill segment 0, and 33 to 40
        // fill cells 0 to 7 of segment 1.
        val values = (1..40).toList().toTypedArray()
        call { c -> FlowContinuation(FlowWrapper(dataFlowOf(*values)), null, 6).invoke(channel, c) }
        val seen = mutableListOf<Any?>()
        drain(channel, 40) { value, _ -> seen.add(value) }.join()
        assertEquals(values.toList(), seen)
    }

    // A receive parks on an empty channel; later sends resume it
    @Test
    fun parkedReceiveIsResumedByLaterSends() = runBlocking<Unit> {
        val channel = SegmentChannel()
        val seen = mutableListOf<Any?>()
        // drain runs on runBlocking's single thread, so the yield lets it start and park its first
        // receive in the empty cell 0 before anything is sent.
        val drained = drain(channel, 2) { value, _ -> seen.add(value) }
        yield()
        assertTrue(drained.isActive)
        call { c -> channel.send("x", c) }
        // Lets the resumed consumer take x before y is sent.
        yield()
        call { c -> channel.send("y", c) }
        drained.join()
        assertEquals(listOf("x", "y"), seen)
    }

    @Test
    fun closeFailsAParkedReceiveWithTheCauseAndLaterSends() = runBlocking<Unit> {
        val channel = SegmentChannel()
        val drained = CoroutineScope(Dispatchers.Default).drain(channel, 1) { _, _ -> }
        // Spins until the consumer on Default has claimed receive index 0; close may then run
        // before or after its waiter lands in the cell, and either way the receive must fail.
        while (SegmentChannel.counterUpdater.get(channel) == 0L) yield()
        channel.close(IllegalStateException("closed"))
        // The parked receive throws the cause given to close, not ClosedReceiveChannelException.
        assertEquals("closed", assertFails<IllegalStateException> { drained.await() }.message)
        assertFails<ClosedSendChannelException> { call { c -> channel.send(1, c) } }
    }

    @Test
    fun closedChannelHandsOutWhatWasSentThenFails() = runBlocking<Unit> {
        val channel = SegmentChannel()
        // With one element sent, the limit is 1: receive 0 still gets "left", and receive 1 finds
        // the channel closed with nothing sent there, so it fails.
        call { c -> channel.send("left", c) }
        channel.close(null)
        val seen = Collections.synchronizedList(mutableListOf<Any?>())
        assertFails<ClosedReceiveChannelException> {
            // close got a null cause, so the failure is the default ClosedReceiveChannelException.
            CoroutineScope(Dispatchers.Default).drain(channel, 2) { value, _ -> seen.add(value) }.await()
        }
        assertEquals(listOf("left"), seen)
    }

    @Test
    fun cancellingTheScopeStopsAParkedReceiveAndSendsSkipItsCell() = runBlocking<Unit> {
        val channel = SegmentChannel()
        val scope = CoroutineScope(Dispatchers.Default)
        val drained = scope.drain(channel, 1) { _, _ -> }
        // Waits until the receive has claimed index 0, so the cancellation reaches its waiter.
        while (SegmentChannel.counterUpdater.get(channel) == 0L) yield()
        scope.cancel()
        assertFails<CancellationException> { drained.await() }
        // A cell marked CANCELLED by the cancelled waiter is skipped, and the send retries at the
        // next index.
        call { c -> channel.send("after", c) }
        val seen = mutableListOf<Any?>()
        drain(channel, 1) { value, _ -> seen.add(value) }.join()
        assertEquals(listOf("after"), seen)
    }

    @Test
    fun enteringTheConsumerLoopWithNothingRemainingFails() = runBlocking<Unit> {
        // remaining starts at 0 and the collector is null; the test expects entering the loop to
        // throw IllegalStateException with the message "Check failed.".
        val queue = WorkQueue(this, SegmentChannel(), FlowContinuation(null, null, 8), Holder(AtomicInteger(0)))
        val error = assertFails<IllegalStateException> { call { c -> FlowContinuation(queue, null, 4).invoke(null, c) } }
        assertEquals("Check failed.", error.message)
    }
}
