/*
 * Declares a registry that looks up TrafficMeter sessions and names by numeric id, holds a
 * settable connection mode, records bytes read and written against an id, and registers wireable
 * entities under a lifetime.
 */
package com.intellij.platform.split.connection.handshake

import com.intellij.platform.split.connection.traffic.stats.TrafficMeter
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.IRdWireable
import com.jetbrains.codeWithMe.session.ConnectionMode
import com.jetbrains.rd.util.lifetime.Lifetime

interface RdSessionRegistry {
  var mode: ConnectionMode
  val currentSession: TrafficMeter
  val rdIds: Array<RdId>

  fun findSessionById(rdId: Long): TrafficMeter?
  fun getSessionById(rdId: Long): TrafficMeter
  fun getNameById(rdId: Long): String?
  fun recordRead(id: Long, numBytes: Long)
  fun recordWrite(id: Long, numBytes: Long)
  fun registerEntity(lifetime: Lifetime, entity: IRdWireable)
}
