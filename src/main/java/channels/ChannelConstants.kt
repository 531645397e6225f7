package channels

object ChannelConstants {
    const val SEGMENT_SIZE = 32

    /** updateCell: the receive's waiter now sits in the cell. */
    @JvmField
    val STORED = Any()

    /** updateCell: the cell was cancelled, or the channel closed with nothing sent there; take another index. */
    @JvmField
    val RETRY = Any()

    /** updateCell: nothing in the cell yet; call again with a waiter. */
    @JvmField
    val NEEDS_WAITER = Any()

    /** A cell whose waiter was cancelled or failed: senders skip it. */
    @JvmField
    val CANCELLED = Any()

    /** A cell whose element was received. */
    @JvmField
    val DONE = Any()
}
