/*
 * Marks a CollectTarget as a channel's sending end; adds no members.
 */
package channels

import targets.CollectTarget

interface ChannelSender : CollectTarget
