package com.jetbrains.php.debug.xdebug.install

import com.intellij.openapi.components.Service

/**
 * Key is a php interpreter home path
 * Value is a flag whether the debugger's installation is already in progress
 */
@Service(Service.Level.PROJECT)
class XdebugInstallationService {
  private val installationProcess = HashMap<PhpInterpreterHomePath, Boolean>()

  /**
   * getOrPut stores false for a path on its first query, so the map grows with every path checked.
   */
  fun isInstallationInProgress(interpreterHomePath: PhpInterpreterHomePath) = installationProcess.getOrPut(interpreterHomePath) { false }

  /**
   * onStarted and onFinished toggle the flag per path and keep no count, so overlapping installs
   * for one path share a single flag.
   */
  fun onStarted(interpreterHomePath: PhpInterpreterHomePath) {
    installationProcess[interpreterHomePath] = true
  }

  fun onFinished(interpreterHomePath: PhpInterpreterHomePath) {
    installationProcess[interpreterHomePath] = false
  }
}
