package com.intellij.cwm.frontend.ui

import com.intellij.cwm.core.users.UserInfo
import com.jetbrains.thinclient.comms.ConnectionProgressWindow
import kotlinx.coroutines.CoroutineScope

/**
 * The pair-programming connection progress window: shows who is connecting to whom and the fingerprint both
 * ends compare. [cs] runs its updates and ends with the window.
 */
class CWMConnectionProgressDialog(val cs: CoroutineScope) : ConnectionProgressWindow {
  /**
   * Written only by consumeUserInfos, together with remoteUser.
   */
  var localUser: UserInfo? = null
    private set
  var remoteUser: UserInfo? = null
    private set

  /** The fingerprint of the connection, shown for both users to compare. */
  var fingerprintString: String? = null

  /**
   * Replaces both users in one call; a null user clears the one set before.
   */
  fun consumeUserInfos(local: UserInfo?, remote: UserInfo?) {
    localUser = local
    remoteUser = remote
  }
}
