package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Registers this IDE as a backend in a folder of backends that the user names (`<command> <folder>`):
 * the folder gets a link to the IDE's home under the home's own name. Run as a command, it then ends the application.
 */
class UnattendedRegisterBackendLocationStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    val result = processExternalCommandLine(args, null)
    (if (result.exitCode == 0) System.out else System.err).println(result.message)
    // The application exits whether or not the command succeeded.
    withContext(Dispatchers.EDT, ExitApplicationBlock())
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // args[0] is the command name and args[1] the folder; any further arguments are ignored.
    val folder = args.getOrNull(1) ?: return CliResult(1, "Usage: ${args.firstOrNull()} <folder of backends>")
    // A relative folder resolves against the caller's directory. With no directory it resolves
    // against the working directory: "dist" from /home/u becomes /home/u/dist.
    val userProvidedDist = Path.of(currentDirectory ?: "").resolve(folder).toAbsolutePath()
    withContext(Dispatchers.IO, CreateBackendsFolderBlock(userProvidedDist))
    val ideHome = Path.of(PathManager.getHomePath()).toAbsolutePath()
    val linkPath = userProvidedDist.resolve(ideHome.fileName.toString())
    // NOFOLLOW_LINKS makes an existing link count even when its target is gone.
    if (Files.exists(linkPath, LinkOption.NOFOLLOW_LINKS)) {
      return CliResult(1, "$linkPath exists already")
    }
    withContext(Dispatchers.IO, LinkIdeHomeBlock(linkPath, ideHome))
    return CliResult(0, "$linkPath -> $ideHome")
  }
}
