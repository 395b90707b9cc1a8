package com.jetbrains.rdserver.portForwarding.persist

/** A client port that the backend forwards back to itself, kept so that it is forwarded again in the next session. */
data class ReverseForwardedPortInfo(val portNumber: Int, val name: String?)
