package app.coroutines

import channelflows.FlowWrapper
import channels.SegmentChannel
import flows.DataCollector
import flows.DataFlow
import holders.Holder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import prefs.PrefsSnapshot
import storage.DataStorage
import store.StoreController
import work.WorkQueue

/** Calls a function in continuation-passing form from suspend code. */
suspend fun call(block: (Continuation<Any?>) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn(block)

/** A library caller's DataFlow of the given values. */
fun dataFlowOf(vararg values: Any?) = object : DataFlow {
    override fun collect(collector: DataCollector, continuation: Continuation<Any?>): Any? = suspend {
        for (value in values) call { c -> collector.emit(value, c) }
    }.startCoroutineUninterceptedOrReturn(continuation)
}

/** Starts a WorkQueue's consumer loop (stateId 4) that hands count elements of channel to collector (stateId 8). */
fun CoroutineScope.drain(channel: SegmentChannel, count: Int, collector: DataCollector) = async {
    val queue = WorkQueue(this, channel, FlowContinuation(collector, null, 8), Holder(AtomicInteger(count)))
    call { c -> FlowContinuation(queue, null, 4).invoke(null, c) }
}

/** The library example (README): a store edited twice, then flows sent through a channel and drained. */
fun main() {
    val addVersion = { value: Any?, _: Any? -> PrefsSnapshot((value as PrefsSnapshot).values + ("version" to 1)) }
    val storage = DataStorage(StoreController(CoroutineScope(Dispatchers.Default), PrefsSnapshot(emptyMap()), listOf(addVersion)))
    @Suppress("UNCHECKED_CAST")
    println("edit 1: " + storage.edit { map -> (map as MutableMap<String, Any?>).put("theme", "dark") })
    @Suppress("UNCHECKED_CAST")
    println("edit 2: " + storage.edit { map -> (map as MutableMap<String, Any?>).put("sound", "bell") })

    runBlocking {
        val channel = SegmentChannel()
        val drained = drain(channel, 4) { value, _ -> println("drained: $value") }
        call { c -> FlowContinuation(FlowWrapper(dataFlowOf("a", "b", "c")), null, 6).invoke(channel, c) }
        call { c -> FlowContinuation(dataFlowOf("d"), channel, null, 0).invoke(this, c) }
        drained.join()
    }
}
