/*
 * Persists, per project in the workspace file, whether the commit dialog should run the external
 * formatter. The component serves as its own state: getState returns itself, and loadState copies
 * the saved fields back into it.
 */
package com.jetbrains.php.tools.quality

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "PhpExternalFormatterCheckinHandler", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
@Service(Service.Level.PROJECT)
internal class PhpExternalFormatterCheckinHandlerState : PersistentStateComponent<PhpExternalFormatterCheckinHandlerState> {
  /**
   * Off by default, so the formatter only runs on commit after the user ticks the option.
   */
  var shouldReformat: Boolean = false

  override fun getState(): PhpExternalFormatterCheckinHandlerState = this

  override fun loadState(state: PhpExternalFormatterCheckinHandlerState) {
    XmlSerializerUtil.copyBean(state, this)
  }
}
