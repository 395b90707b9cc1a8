// Stand-in for the platform's launcher: loads every META-INF/plugin.xml on the class path, then runs the
// app starter whose command the first argument names, the host's own `index` and `inspect` commands, or the IDE starter on a
// project folder.
package com.intellij.idea

import com.intellij.ide.findStarter
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    exitProcess(run(args.toList()))
  }

  /** A host command of its own starter class, `com.intellij.idea.<Command>Starter` (e.g. `move` runs MoveStarter). */
  private fun hostStarter(command: String): ApplicationStarter? =
    runCatching { Class.forName("com.intellij.idea.${command.replaceFirstChar { it.uppercase() }}Starter") }.getOrNull()
      ?.getDeclaredConstructor()?.newInstance() as? ApplicationStarter

  /** Starts the application, runs one command and returns the exit code. */
  fun run(args: List<String>): Int {
    val application = ApplicationImpl()
    ApplicationManager.setApplication(application)
    ExtensionsAreaImpl.reset()
    try {
      for (plugin in PluginManagerCore.loadPlugins(Main::class.java.classLoader)) {
        println("loaded plugin ${plugin.pluginId} (${plugin.name})")
      }
      val command = args.firstOrNull()
      val starter = when {
        command == null || File(command).isDirectory -> IdeStarter()
        command == "index" -> IndexStarter()
        command == "inspect" -> InspectStarter()
        command == "run" -> RunStarter()
        command == "structure" -> StructureStarter()
        command == "usages" -> UsagesStarter()
        command == "goto" -> GotoStarter()
        command == "highlight" -> HighlightStarter()
        command == "complete" -> CompleteStarter()
        command == "intention" -> IntentionStarter()
        command == "rename" -> RenameStarter()
        else -> hostStarter(command) ?: findStarter(command) ?: run {
          System.err.println("Unknown command: $command")
          return 1
        }
      }
      starter.premain(args)
      if (starter is ModernApplicationStarter) runBlocking { starter.start(args) } else starter.main(args)
      return 0
    }
    catch (e: Exception) {
      System.err.println("Failed: $e")
      e.printStackTrace()
      return 1
    }
    finally {
      application.dispose()
    }
  }
}
