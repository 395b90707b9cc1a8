/*
 * Holds one shared Logger whose category comes from CwmUtil.
 */
package com.intellij.cwm.O.v.V

import com.intellij.openapi.diagnostic.Logger

object CwmLogHolder {
  val log: Logger = Logger.getInstance(CwmUtil::class.java)
}
