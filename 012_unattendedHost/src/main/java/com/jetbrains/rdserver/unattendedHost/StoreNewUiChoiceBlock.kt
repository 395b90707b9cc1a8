package com.jetbrains.rdserver.unattendedHost

import com.intellij.ui.ExperimentalUI
import kotlinx.coroutines.CoroutineScope

// Stores the UI choice that premain overrode for this session, so that it stays the IDE's setting.
internal class StoreNewUiChoiceBlock internal constructor() : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Writing back the value in effect stores it as the setting.
    ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
    // Cleared only after the write, so a write that throws leaves the flag set.
    UnattendedStarterUtil.needsToStoreNewUiInStart = false
  }
}
