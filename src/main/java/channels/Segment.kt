package channels

import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray

/** SEGMENT_SIZE cells of a SegmentChannel, holding nothing, an element, a waiter or a marker each. */
class Segment(@JvmField val id: Long, prev: Segment?) {
    @JvmField
    val cells = AtomicReferenceArray<Any?>(ChannelConstants.SEGMENT_SIZE)

    @JvmField
    val next = AtomicReference<Segment?>()

    @Volatile
    private var prev: Segment? = prev

    /** Drops the link to the previous segment, so that the segments behind the receiver can be collected. */
    fun cleanPrev() {
        prev = null
    }
}
