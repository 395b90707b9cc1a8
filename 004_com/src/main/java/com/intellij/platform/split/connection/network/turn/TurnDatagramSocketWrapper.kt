package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import java.util.concurrent.ConcurrentHashMap

private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

/** The UDP socket a [TurnClient] talks to its server through, with the channels bound on that server by number. */
class TurnDatagramSocketWrapper(val socket: IDatagramSocketWrapper) {
  val peersByChannel: MutableMap<Char, ChannelInfo> = ConcurrentHashMap()
}
