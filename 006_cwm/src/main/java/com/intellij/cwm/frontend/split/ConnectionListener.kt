package com.intellij.cwm.frontend.split

import com.jetbrains.codeWithMe.protocol.ConnectionResponse
import com.jetbrains.codeWithMe.protocol.PeerUserModel

/** Hears what happens while a guest's connection to a host is set up. */
interface ConnectionListener {
  /** The host answered the connection request. */
  fun onResponse(response: ConnectionResponse)

  /** The users on both ends are known: [local] is this side's, [remote] the other side's. */
  fun onUserInfos(local: PeerUserModel?, remote: PeerUserModel?)
}
