// Stand-in for the platform's IRdWireable: a model entity bound to a wire, known by its id.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.framework.RdId

interface IRdWireable {
  val rdid: RdId
}
