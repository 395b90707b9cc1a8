package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

/** Checks the folder the host runs from before it starts serving clients. */
internal object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  fun checkPath() {
    val home = Path.of(PathManager.getHomePath())
    // This only warns: a missing home folder does not stop the host from starting.
    if (!Files.isDirectory(home)) {
      logger.warn("The IDE home folder does not exist: $home")
    }
  }
}
