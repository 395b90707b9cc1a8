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
