/*
 * Converts each platform token result into the matching enterprise variant and passes it straight
 * to the wrapped downstream collector.
 */
package com.intellij.cwm.plugin.provisioner

import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import com.intellij.platform.ide.provisioner.endpoint.AuthTokenResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps individual [AuthTokenResult] values to [EnterpriseAuthTokenResult] variants.
 */
class TokenResultMappingCollector(private val collector: FlowCollector<EnterpriseAuthTokenResult>) : FlowCollector<AuthTokenResult> {
  override suspend fun emit(value: AuthTokenResult) {
    // As an expression with no else branch, this when must cover every AuthTokenResult subtype, so
    // adding one breaks compilation here; only GenericError keeps its cause.
    val mappedValue = when (value) {
      is AuthTokenResult.Failure.GenericError -> EnterpriseAuthTokenResult.Failure.GenericError(value.message, value.cause)
      is AuthTokenResult.Failure.LoginRequired -> EnterpriseAuthTokenResult.Failure.LoginRequired(value.message)
      is AuthTokenResult.Failure.NetworkError -> EnterpriseAuthTokenResult.Failure.NetworkError(value.message)
      is AuthTokenResult.Failure.Timeout -> EnterpriseAuthTokenResult.Failure.Timeout(value.message)
      is AuthTokenResult.Failure.ValidationError -> EnterpriseAuthTokenResult.Failure.ValidationError(value.message)
      is AuthTokenResult.Success -> EnterpriseAuthTokenResult.Success(value.token.toCwmAuthToken())
    }

    // Emission suspends until downstream finishes, so the source advances at the consumer's pace.
    collector.emit(mappedValue)
  }
}
