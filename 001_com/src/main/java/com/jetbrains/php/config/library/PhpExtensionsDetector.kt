/*
 * Compares the extensions loaded in a PHP runtime with the project's configured extensions and
 * applies the changes to the settings form. Only non-core extensions take part on both sides. A
 * balloon above the anchor then reports how many were enabled and disabled, or that nothing
 * changed.
 */
package com.jetbrains.php.config.library

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpExtensionsManager
import com.jetbrains.php.config.PhpProjectConfigurableForm
import com.jetbrains.php.config.PhpRuntimeConfiguration
import com.jetbrains.php.config.phpInfo.PhpInfo
import java.awt.Component
import java.awt.Point

fun detectAndApply(project: Project, configurable: PhpProjectConfigurableForm, phpInfo: PhpInfo, balloonAnchor: Component) {
  val loadedExtensions = getLoadedExtensions(phpInfo)
  val configuredExtensions = getConfiguredExtensions(project)

  val modifications = linkedMapOf<String, Boolean>()

  // Each entry pairs the loaded value (first) with the configured value (second). Example: curl
  // loaded but configured false becomes enabled, while intl configured true but not loaded becomes
  // disabled.
  val map = ContainerUtil.diff(loadedExtensions, configuredExtensions)
  for ((key, value) in map) {
    if (value.first != null && value.second != null) {
      modifications[key] = true
    }
    if (value.first == null && value.second!!) {
      modifications[key] = false;
    }
  }

  if (modifications.isNotEmpty()) {
    // Map addition lets the new values override the configured ones for the same names.
    configurable.setExtensions((configuredExtensions + modifications))
    // Entries set to true count as enabled, and the rest count as disabled.
    val enabled = modifications.count { (it.value) }
    val disabled = modifications.size - enabled
    showBalloon(PhpBundle.message("popup.content.enabled.disabled.extensions", enabled, disabled), balloonAnchor, project)
  }
  else {
    showBalloon(PhpBundle.message("popup.content.configuration.remains.unchanged"), balloonAnchor, project)
  }
}

private fun getLoadedExtensions(phpInfo: PhpInfo): Map<String, Boolean> {
  val extensionToCategory = PhpProjectConfigurableForm.getExtensionToCategory()
  val loadedExtensions = phpInfo.getLoadedExtensions()
  return loadedExtensions
    .filter { PhpExtensionsManager.ExtensionCategory.CORE != extensionToCategory[it] }
    .associateWith { true }
}

private fun getConfiguredExtensions(project: Project): Map<String, Boolean> {
  val extensionToCategory = PhpProjectConfigurableForm.getExtensionToCategory()
  val extensions = PhpRuntimeConfiguration.getInstance(project).getExtensions()
  return PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(project)
    .map { it.getName() }
    .filter { PhpExtensionsManager.ExtensionCategory.CORE != extensionToCategory[it] }
    .associateWith { extensions[it] ?: true }
}

private fun showBalloon(@NlsContexts.PopupContent message: String, anchor: Component, project: Project) {
  val type = MessageType.INFO
  val balloonBuilder = JBPopupFactory.getInstance()
    .createHtmlTextBalloonBuilder(message, type.defaultIcon, type.popupBackground, null)
  // The balloon fades after 3000 ms.
  balloonBuilder.setFadeoutTime(3000)
  val balloon = balloonBuilder.createBalloon()
  val point = RelativePoint(anchor, Point(0, 0))
  // Registering the balloon under the runtime configuration service disposes it together with that
  // service.
  Disposer.register(PhpRuntimeConfiguration.getInstance(project), balloon)
  balloon.show(point, Balloon.Position.above)
}
