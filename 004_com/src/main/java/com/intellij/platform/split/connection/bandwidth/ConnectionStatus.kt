package com.intellij.platform.split.connection.bandwidth

/** The answer of the other side to a connection request. */
enum class ConnectionStatus { ACCEPTED, PASSWORD_REQUIRED, WRONG_PASSWORD, USER_DECLINED, GUEST_LIMIT_REACHED }
