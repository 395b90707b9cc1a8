package com.intellij.platform.split.connection.network.turn.data

/** Where a TURN channel binding stands. */
enum class ChannelState { PENDING, ACTIVE, EXPIRED }
