package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/** The users of a session as the host shares them with a client, and the following between them. */
class UserModel {
  /**
   * Nothing here keeps users and userProperties in step; a key may be in one map only.
   */
  val users: ViewableMap<RdUserId, RdUserModel> = ViewableMap()
  val userProperties: ViewableMap<RdUserId, RdUserProperties> = ViewableMap()

  /** The users who follow the client's user, each under its client id value. */
  val followers: ViewableMap<String, RdUserId> = ViewableMap()

  /** The user the client's user follows, null when none. */
  val follow: Property<RdUserId?> = Property(null)
  val jumpTo: Signal<RdUserId> = Signal()
  /**
   * A forced request is followed without asking; otherwise the local user is asked.
   */
  val followingRequest: Signal<RdUserFollowingRequest> = Signal()
  val stopFollowingRequest: Signal<RdUserId> = Signal()
  val followingRetarget: Signal<FollowingRetarget> = Signal()

  /** [fromUser] now follows [toUser], whom the user it followed follows. */
  data class FollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)
}
