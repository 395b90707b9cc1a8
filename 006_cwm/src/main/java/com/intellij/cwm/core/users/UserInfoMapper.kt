package com.intellij.cwm.core.users

import com.jetbrains.codeWithMe.protocol.PeerUserModel

/** A user as the UI shows it. */
data class UserInfo(val displayName: String, val userName: String)

/** Turns the protocol's users into users as the UI shows them. */
object UserInfoMapper {
  /** The full name is shown where the protocol has a non-blank one, the login name otherwise. */
  fun toUserInfo(user: PeerUserModel): UserInfo =
    UserInfo(user.fullName?.takeIf { it.isNotBlank() } ?: user.userName, user.userName)
}
