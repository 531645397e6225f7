package channels

import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import jobs.CancellableWaiter
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException

/**
 * Unbounded channel in segments of SEGMENT_SIZE cells: the n-th send and the n-th receive meet in cell n.
 * Sending never suspends; a receive (FlowContinuation's stateId 4) parks a waiter in an empty cell.
 */
class SegmentChannel : ChannelSender {
    /** Sends so far, with CLOSED set once closed. */
    @Volatile
    @JvmField
    var status: Long = 0L

    /** Receives so far. */
    @Volatile
    @JvmField
    var receives: Long = 0L

    @Volatile
    @JvmField
    var receiveSegment: Segment = Segment(0, null)

    private val sendSegment = AtomicReference(receiveSegment)

    @Volatile
    private var cause: Throwable? = null

    fun isClosed(status: Long, forReceive: Boolean): Boolean =
        status and CLOSED != 0L && (!forReceive || counterUpdater.get(this) >= status and SENDS)

    fun limit(): Long = statusUpdater.get(this) and SENDS

    fun closeCause(): Throwable = cause ?: ClosedReceiveChannelException(CLOSED_MESSAGE)

    /** The segment with the given id, walking on from start and adding segments; null when start lies past it. */
    fun findSegment(id: Long, start: Segment): Segment? {
        if (start.id > id) return null
        var segment = start
        while (segment.id < id) {
            val created = Segment(segment.id + 1, segment)
            segment = if (segment.next.compareAndSet(null, created)) created else segment.next.get()!!
        }
        return segment
    }

    /**
     * Receives from a cell: its element, else NEEDS_WAITER or, given a waiter, STORED; RETRY for a
     * cancelled cell or a closed channel with nothing sent there.
     */
    fun updateCell(segment: Segment, cell: Int, index: Long, waiter: CancellableWaiter?): Any? {
        if (segmentUpdater.get(this).id < segment.id) segmentUpdater.set(this, segment)
        while (true) {
            val state = segment.cells.get(cell)
            if (state === ChannelConstants.CANCELLED) return ChannelConstants.RETRY
            if (state != null) {
                if (segment.cells.compareAndSet(cell, state, ChannelConstants.DONE)) return state
                continue
            }
            if (closedBefore(index)) return ChannelConstants.RETRY
            if (waiter == null) return ChannelConstants.NEEDS_WAITER
            if (segment.cells.compareAndSet(cell, null, waiter)) {
                // A close that scanned the cells before the waiter came missed it: take it back; the receive then sees the close.
                if (closedBefore(index) && segment.cells.compareAndSet(cell, waiter, null)) return ChannelConstants.RETRY
                return ChannelConstants.STORED
            }
        }
    }

    /** Closed with nothing sent at index: no element will ever come there. */
    private fun closedBefore(index: Long) = isClosed(statusUpdater.get(this), false) && index >= limit()

    override fun send(value: Any?, continuation: Continuation<Any?>): Any? {
        while (true) {
            val start = sendSegment.get()
            val status = statusUpdater.get(this)
            if (isClosed(status, false)) throw ClosedSendChannelException(CLOSED_MESSAGE)
            if (!statusUpdater.compareAndSet(this, status, status + 1)) continue
            val segment = findSegment(status / ChannelConstants.SEGMENT_SIZE, start)!!
            while (true) {
                val current = sendSegment.get()
                if (current.id >= segment.id || sendSegment.compareAndSet(current, segment)) break
            }
            val cell = (status % ChannelConstants.SEGMENT_SIZE).toInt()
            while (true) {
                val state = segment.cells.get(cell)
                if (state == null && segment.cells.compareAndSet(cell, null, value)) return Unit
                if (state is CancellableWaiter && segment.cells.compareAndSet(cell, state, ChannelConstants.DONE)) {
                    state.resumeValue(value, null)
                    return Unit
                }
                // The receive of this cell was cancelled: the element goes to the next one.
                if (state === ChannelConstants.CANCELLED) break
            }
        }
    }

    /** Closes the channel: later sends fail, and every parked receive fails with the close cause. */
    @Synchronized
    fun close(cause: Throwable?) {
        if (isClosed(statusUpdater.get(this), false)) return
        this.cause = cause
        while (true) {
            val status = statusUpdater.get(this)
            if (statusUpdater.compareAndSet(this, status, status or CLOSED)) break
        }
        val sends = limit()
        var segment: Segment? = segmentUpdater.get(this)
        while (segment != null) {
            for (cell in 0 until ChannelConstants.SEGMENT_SIZE) {
                val state = segment.cells.get(cell)
                if (state is CancellableWaiter && segment.id * ChannelConstants.SEGMENT_SIZE + cell >= sends &&
                    segment.cells.compareAndSet(cell, state, ChannelConstants.CANCELLED)
                ) {
                    state.resumeWith(Result.failure(closeCause()))
                }
            }
            segment = segment.next.get()
        }
    }

    companion object {
        private const val CLOSED = 1L shl 62
        private const val SENDS = CLOSED - 1
        private const val CLOSED_MESSAGE = "Channel was closed"

        @JvmField
        val statusUpdater: AtomicLongFieldUpdater<SegmentChannel> =
            AtomicLongFieldUpdater.newUpdater(SegmentChannel::class.java, "status")

        @JvmField
        val counterUpdater: AtomicLongFieldUpdater<SegmentChannel> =
            AtomicLongFieldUpdater.newUpdater(SegmentChannel::class.java, "receives")

        @JvmField
        val segmentUpdater: AtomicReferenceFieldUpdater<SegmentChannel, Segment> =
            AtomicReferenceFieldUpdater.newUpdater(SegmentChannel::class.java, Segment::class.java, "receiveSegment")
    }
}
