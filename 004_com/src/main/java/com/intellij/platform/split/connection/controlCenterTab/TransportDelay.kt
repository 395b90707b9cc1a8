package com.intellij.platform.split.connection.controlCenterTab

import kotlin.time.Duration

/** The delay one side of the transport adds so that a round trip takes this long. */
fun Duration.toTransportDelay(): Duration = this / 2
