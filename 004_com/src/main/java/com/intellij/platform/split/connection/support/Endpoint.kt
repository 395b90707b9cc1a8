package com.intellij.platform.split.connection.support

import com.intellij.platform.split.connection.bandwidth.LockedProperty
import java.nio.channels.ByteChannel

/** One end of a transport: its bytes go through [byteChannel], its state is [connected]. */
interface Endpoint : Named {
  /**
   * Once in a final state, trySetValue refuses any further state.
   */
  val connected: LockedProperty
  val byteChannel: ByteChannel
}
