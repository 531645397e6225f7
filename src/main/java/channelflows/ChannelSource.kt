/*
 * Base of sources that push their values into a ChannelSender.
 */
package channelflows

import channels.ChannelSender
import kotlin.coroutines.Continuation

abstract class ChannelSource {
    abstract fun collectTo(sender: ChannelSender, continuation: Continuation<Any?>): Any?
}
