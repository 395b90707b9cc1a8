/*
 * Supplies the connection progress window: null in unattended mode, so no dialog is created,
 * otherwise a new CWMConnectionProgressDialog that receives the caller's coroutine scope.
 */
package com.intellij.cwm.frontend.ui

import com.jetbrains.thinclient.comms.ConnectionProgressWindow
import com.jetbrains.thinclient.comms.ConnectionProgressWindowProvider
import kotlinx.coroutines.CoroutineScope

internal class CWMConnectionProgressWindowProvider : ConnectionProgressWindowProvider {
  override fun createConnectionProgressWindow(isUnattendedMode: Boolean, cs: CoroutineScope): ConnectionProgressWindow? {
    if (isUnattendedMode) {
      return null
    }
    return CWMConnectionProgressDialog(cs)
  }
}
