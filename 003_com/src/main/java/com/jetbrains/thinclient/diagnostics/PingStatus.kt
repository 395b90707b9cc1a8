package com.jetbrains.thinclient.diagnostics

import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.thinclient.diagnostics.PingStatus.Companion.Status.Danger
import com.jetbrains.thinclient.diagnostics.PingStatus.Companion.Status.Normal
import com.jetbrains.thinclient.diagnostics.PingStatus.Companion.Status.Warning

fun PingStatus.Companion.Status.toMetricStatus(): MetricsStatus {
    return when (this) {
        is Normal -> MetricsStatus.NORMAL
        is Warning -> MetricsStatus.WARNING
        is Danger -> MetricsStatus.DANGER
    }
}

/** How healthy the ping to the host is, in the three levels the host's metrics show. */
class PingStatus {
    companion object {
        sealed class Status {
            object Normal : Status()
            object Warning : Status()
            object Danger : Status()
        }
    }
}
