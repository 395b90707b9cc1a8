package com.intellij.platform.split.connection.io.channel

import com.intellij.openapi.diagnostic.Logger

internal val LOG: Logger = Logger.getInstance(BufferedChannel::class.java)
