/*
 * Application starter that hands its command-line arguments to the IDE's external command-line
 * processing.
 */
package com.jetbrains.rdserver.lifecycle

import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.ModernApplicationStarter

class RdServerStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    // Skips the first argument, so ["x", "a", "b"] passes on only ["a", "b"].
    val commands = args.drop(1)
    CommandLineProcessor.processExternalCommandLine(commands, null)
  }
}
