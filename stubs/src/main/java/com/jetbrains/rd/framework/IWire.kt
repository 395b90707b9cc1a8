// Stand-in for the platform's IWire: the link a protocol's entities are bound to; here a plain in-process registry of entities.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.base.IRdWireable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView

interface IWire {
  val connected: IPropertyView<Boolean>

  fun advise(lifetime: Lifetime, entity: IRdWireable)
}
