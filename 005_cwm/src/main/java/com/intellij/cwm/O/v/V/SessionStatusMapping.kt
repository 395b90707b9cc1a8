package com.intellij.cwm.O.v.V

import com.jetbrains.codeWithMe.model.CWMSessionStatus

object SessionStatusMapping {
  // Branch index for each CWMSessionStatus ordinal, 0 where no branch matches
  @JvmField
  val statusOrdinals: IntArray = IntArray(CWMSessionStatus.values().size).apply {
    this[CWMSessionStatus.FREE_SESSION_STOPPED.ordinal] = 1
    this[CWMSessionStatus.EXPIRED.ordinal] = 2
  }
}
