// Stand-in for the platform's Identities: hands out unique entity ids, odd on the client side and even on the server side.
package com.jetbrains.rd.framework

import java.util.concurrent.atomic.AtomicLong

class Identities(val kind: IdKind) {
  private val counter = AtomicLong(if (kind == IdKind.Client) 1 else 2)

  fun next(): RdId = RdId(counter.getAndAdd(2))
}
