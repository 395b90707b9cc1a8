package com.jetbrains.codeWithMe.model

/** The state of a pair-programming session as the lobby server reports it. */
enum class CWMSessionStatus { ACTIVE, FREE_SESSION_STOPPED, EXPIRED }
