// Stand-in for the platform's IDE starter: opens the project folder given (the working folder by default),
// creates its registered project services, runs the registered project-open activities and waits for the background
// configuration they started.
package com.intellij.idea

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.platform.backend.observation.Observation
import java.io.File

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    // With no argument this opens the working folder, unlike the platform's IDE starter, which
    // reopens recent projects or shows its welcome screen.
    val path = File(args.firstOrNull() ?: ".").absoluteFile.normalize()
    val project = ProjectManager.getInstance().loadAndOpenProject(path.path)
      ?: throw IllegalArgumentException("Not a project folder: $path")
    println("opened project ${project.basePath}")
    for (service in PluginManagerCore.getExtensions("com.intellij.projectService")) {
      try {
        project.getService(Class.forName(service.get("serviceInterface") ?: service.get("serviceImplementation"), true, service.plugin().classLoader))
      }
      catch (e: Throwable) {
        System.err.println("service ${service.attributes()} failed: $e")
      }
    }
    for (point in ACTIVITY_POINTS) {
      for (activity in ExtensionPointName.create<Any>(point).extensionList) {
        try {
          when (activity) {
            is ProjectActivity -> activity.execute(project)
            is StartupActivity -> activity.runActivity(project)
            else -> continue
          }
          println("ran activity ${activity.javaClass.name}")
        }
        catch (e: Exception) {
          // as the platform does, a failing activity is reported and the others still run
          System.err.println("activity ${activity.javaClass.name} failed: $e")
        }
      }
    }
    // as a headless run of the platform does, the background configuration the activities started is waited for
    Observation.awaitConfiguration(project)
  }

  companion object {
    val ACTIVITY_POINTS: List<String> =
      listOf("com.intellij.startupActivity", "com.intellij.postStartupActivity", "com.intellij.backgroundPostStartupActivity")
  }
}
