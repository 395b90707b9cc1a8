// Stand-in for the platform's QuickDocSession: the backend's quick documentation session for one element, which
// answers the links of the documentation with the documentation they lead to.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

class QuickDocSession(val initialInfo: QuickDocElementInfo?) {
  val fetchInfoByLink: RdCall<String, QuickDocElementInfo> = RdCall()
}
