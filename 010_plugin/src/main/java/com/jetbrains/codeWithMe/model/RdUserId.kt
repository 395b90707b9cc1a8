package com.jetbrains.codeWithMe.model

/** The id of a user of a pair-programming session in the protocol model: the value of the user's client id. */
data class RdUserId(val clientIdValue: String)
