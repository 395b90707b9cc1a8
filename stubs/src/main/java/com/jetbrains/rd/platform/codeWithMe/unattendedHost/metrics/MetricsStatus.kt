// Stand-in for the platform's MetricsStatus: the levels a host metric is shown in.
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics

enum class MetricsStatus { NORMAL, WARNING, DANGER }
