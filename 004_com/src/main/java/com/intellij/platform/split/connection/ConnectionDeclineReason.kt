package com.intellij.platform.split.connection

/** Why the other side declined a connection. */
enum class ConnectionDeclineReason { UserDeclined, GuestLimitReached, OtherControllerLaunched, HostExit }
