package channelflows

import app.coroutines.FlowContinuation
import app.coroutines.ValueCollector
import channels.ChannelSender
import flows.DataFlow
import kotlin.coroutines.Continuation

/** A ChannelSource over a DataFlow: every upstream value is sent into the sender. */
class FlowWrapper(@JvmField val upstream: DataFlow) : ChannelSource() {
    override fun collectTo(sender: ChannelSender, continuation: Continuation<Any?>): Any? =
        FlowContinuation(this, null, 7).invoke(ValueCollector(sender), continuation)
}
