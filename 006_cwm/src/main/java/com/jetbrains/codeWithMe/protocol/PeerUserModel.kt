package com.jetbrains.codeWithMe.protocol

/** A user on one end of a connection, as the connection protocol tells it: login name and, where known, full name. */
data class PeerUserModel(val userName: String, val fullName: String?)
