/*
 * Runs at project startup and asks the status bar widget manager to refresh two thin-client widget
 * factories, the write-locks indicator and the status widget, doing nothing when the project has
 * no status bar.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.jetbrains.thinclient.connection.ThinClientStatusWidgetFactory
import com.jetbrains.thinclient.internal.ThinClientWriteLocksIndicatorFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateWidgetsProjectActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Switch to the UI thread with any modality, so the refresh is not held back while a modal
    // dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // Nothing to refresh while the project frame has no status bar
      if (WindowManager.getInstance().getStatusBar(project) == null) {
        return@withContext
      }
      val manager = project.service<StatusBarWidgetsManager>()
      manager.updateWidget(ThinClientWriteLocksIndicatorFactory::class.java)
      manager.updateWidget(ThinClientStatusWidgetFactory::class.java)
    }
  }
}
