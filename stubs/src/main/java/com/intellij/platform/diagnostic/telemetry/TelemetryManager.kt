// Stand-in for the platform's TelemetryManager: hands out the OpenTelemetry tracer of a scope (the library's
// global one, which traces nothing unless an SDK is installed).
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer

interface TelemetryManager {
  companion object {
    fun getTracer(scope: Scope): Tracer = GlobalOpenTelemetry.getTracer(scope.name)
  }
}
