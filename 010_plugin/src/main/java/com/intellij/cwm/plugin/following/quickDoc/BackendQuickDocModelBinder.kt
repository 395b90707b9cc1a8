package com.intellij.cwm.plugin.following.quickDoc

import kotlinx.coroutines.CoroutineScope

// Coroutine body that binds the quick documentation host to its model.
internal class BackendQuickDocModelBinder(private val host: BackendQuickDocHost) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is not used; binding happens once, when the coroutine runs.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    host.bindWithModel()
  }
}
