package com.jetbrains.codeWithMe.model

/** A user of a pair-programming session as the protocol model shows it: id, display name and colour bucket. */
data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)
