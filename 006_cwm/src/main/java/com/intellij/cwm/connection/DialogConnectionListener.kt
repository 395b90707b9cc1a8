/*
 * Forwards connection events to a progress dialog: responses are dropped, and local and remote
 * peer models are mapped to user infos on the dialog's coroutine scope.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.frontend.split.ConnectionListener
import com.intellij.cwm.core.users.UserInfoMapper
import com.intellij.cwm.frontend.ui.CWMConnectionProgressDialog
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.jetbrains.codeWithMe.protocol.ConnectionResponse
import com.jetbrains.codeWithMe.protocol.PeerUserModel
import kotlinx.coroutines.launch

class DialogConnectionListener internal constructor(private val dialog: CWMConnectionProgressDialog) : ConnectionListener {
  override fun onResponse(response: ConnectionResponse) {}

  override fun onUserInfos(local: PeerUserModel?, remote: PeerUserModel?) {
    // Any modality lets this coroutine run even while a modal dialog is open.
    dialog.cs.launch(ModalityState.any().asContextElement()) {
      // A null model maps to null, and the dialog still receives both values.
      val localInfo = local?.let { UserInfoMapper.toUserInfo(it) }
      val remoteInfo = remote?.let { UserInfoMapper.toUserInfo(it) }
      dialog.consumeUserInfos(localInfo, remoteInfo)
    }
  }
}
