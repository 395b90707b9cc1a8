// Stand-in for the platform's Protocol: holds what the model's entities share; no wire format beyond the given wire.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

class Protocol(
  override val name: String,
  override val serializers: Serializers,
  override val identity: Identities,
  override val scheduler: IScheduler,
  override val wire: IWire,
  override val lifetime: Lifetime,
) : IProtocol {
  override fun toString(): String = "Protocol($name)"
}
