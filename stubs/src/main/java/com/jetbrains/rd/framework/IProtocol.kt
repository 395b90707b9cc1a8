// Stand-in for the platform's IProtocol: what a remote model is bound to (name, ids, scheduler, wire, lifetime).
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

interface IProtocol {
  val name: String
  val serializers: Serializers
  val identity: Identities
  val scheduler: IScheduler
  val wire: IWire
  val lifetime: Lifetime
}
