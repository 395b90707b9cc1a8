package com.jetbrains.codeWithMe.model

/** A request that the local user follow [userId]; a forced one is followed without asking. */
data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)
