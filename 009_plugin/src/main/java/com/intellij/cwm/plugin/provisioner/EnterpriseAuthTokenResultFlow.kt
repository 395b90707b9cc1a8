/*
 * Adapts a flow of platform token results into enterprise token results, converting each element
 * inline through TokenResultMappingCollector.
 */
package com.intellij.cwm.plugin.provisioner

import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import com.intellij.platform.ide.provisioner.endpoint.AuthTokenResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper flow for mapping between [AuthTokenResult] and [EnterpriseAuthTokenResult].
 */
class EnterpriseAuthTokenResultFlow(
  private val source: Flow<AuthTokenResult>,
) : Flow<EnterpriseAuthTokenResult> {
  override suspend fun collect(collector: FlowCollector<EnterpriseAuthTokenResult>) {
    // Every collect re-collects the source with a new wrapping collector; nothing is cached
    // between collections.
    source.collect(TokenResultMappingCollector(collector))
  }
}
