// Stand-in for the platform's starter look-up: the appStarter extension registered under a command name.
package com.intellij.ide

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.serviceContainer.ComponentManagerImpl

fun findStarter(key: String): ApplicationStarter? {
  val declaration = PluginManagerCore.getExtensions("com.intellij.appStarter").firstOrNull { it.get("id") == key } ?: return null
  val application = ApplicationManager.getApplication() as ComponentManagerImpl
  return application.instantiate(PluginManagerCore.declaredClass(declaration)!!) as ApplicationStarter
}
