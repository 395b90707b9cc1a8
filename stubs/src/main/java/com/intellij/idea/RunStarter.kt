// Stand-in for the platform's Run action on a script: `run <folder> <script> [arguments]` opens the folder as a project (as
// the IDE starter does; the user running it trusts the folder), creates a run configuration of the registered PHP script type for the script (from its stored
// form, as the run manager reads a project's configurations), checks it, runs it with the Run executor through the
// registered runner that takes it (else the platform's plain one: the state's process with its console) and prints
// the console's text once the process has ended.
package com.intellij.idea

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import org.jdom.Element
import java.io.File

open class RunStarter : IdeStarter() {
  /** The id of the run configuration type the command makes its configuration of. */
  protected open val typeId: String = SCRIPT_TYPE_ID

  /** The stored form of the configuration for the script given (its file) and its arguments (the type's own attribute names). */
  protected open fun storedForm(file: File, script: String, arguments: List<String>): Element =
    Element("configuration").setAttribute("path", file.path).setAttribute("scriptParameters", arguments.joinToString(" "))

  override suspend fun start(args: List<String>) {
    require(args.size >= 3) { "usage: ${args.firstOrNull()} <folder> <script> [arguments]" }
    super.start(listOf(args[1]))
    val project = ProjectManager.getInstance().openProjects.last()
    // the user who runs a script of the folder trusts it
    TrustedProjects.setProjectTrusted(project, true)
    val file = scriptFile(File(project.basePath!!), args[2])
    val type = ExtensionPointName.create<ConfigurationType>("com.intellij.configurationType").extensionList
      .firstOrNull { it.id == typeId } ?: throw IllegalStateException("no run configuration type $typeId is registered")
    val runManager = RunManager.getInstance(project)
    val settings = runManager.createConfiguration(args[2], type.configurationFactories.first())
    val configuration = settings.configuration
    configuration.readExternal(storedForm(file, args[2], args.drop(3)))
    runManager.addConfiguration(settings)
    try {
      configuration.checkConfiguration()
    }
    catch (e: RuntimeConfigurationException) {
      throw ExecutionException("${configuration.name}: ${e.message}")
    }
    val executor = executor()
    val runner = ExtensionPointName.create<ProgramRunner<*>>("com.intellij.programRunner").extensionList
                   .firstOrNull { it.canRun(executor.id, configuration) } ?: PlainRunner
    val environment = ExecutionEnvironment(executor, runner, configuration, project)
    // as on the platform, the run's state is made on the event dispatch thread (the Run action's)
    var state: RunProfileState? = null
    var failure: Throwable? = null
    ApplicationManager.getApplication().invokeAndWait {
      try {
        state = configuration.getState(executor, environment)
      }
      catch (e: Throwable) {
        failure = e
      }
    }
    failure?.let { throw it }
    val made = state ?: run {
      println("nothing to run: ${configuration.name} has no state (no PHP interpreter is configured)")
      return
    }
    val result = execute(environment, made) ?: return
    val handler = result.processHandler
    // The platform calls startNotify once the run's console is shown; here nothing is shown, so it
    // is called before waiting.
    if (!handler.isStartNotified) handler.startNotify()
    handler.waitFor()
    printResult(configuration, result)
  }

  /** Starts the run of the state made for the environment. */
  protected open fun execute(environment: ExecutionEnvironment, state: RunProfileState): ExecutionResult? =
    state.execute(environment.executor, environment.runner)

  /** The way the configuration is run: the Run executor. */
  protected open fun executor(): Executor = DefaultRunExecutor.getRunExecutorInstance()

  /** Prints what the run shows once its process has ended: the console's text. */
  protected open fun printResult(configuration: RunConfiguration, result: ExecutionResult) {
    print((result.executionConsole as? ConsoleViewImpl)?.text ?: "")
  }

  /** The file the configuration is for: the script given, in the project's folder unless its path is absolute. */
  protected open fun scriptFile(projectFolder: File, script: String): File =
    File(script).let { if (it.isAbsolute) it else File(projectFolder, script) }.absoluteFile.normalize()

  /** The platform's plain runner of the Run executor: runs the state (its process and console). */
  private object PlainRunner : ProgramRunner<RunnerSettings> {
    override fun getRunnerId(): String = "Run"

    override fun canRun(executorId: String, profile: RunProfile): Boolean = executorId == DefaultRunExecutor.EXECUTOR_ID

    override fun execute(environment: ExecutionEnvironment) {
      // The state runs, but its result is dropped and no run tab is opened, unlike the platform's
      // runners, which show the console in the Run tool window.
      environment.runProfile.getState(environment.executor, environment)?.execute(environment.executor, this)
    }
  }

  companion object {
    /** The id under which the PHP plug-in registers its script run configuration type. */
    const val SCRIPT_TYPE_ID = "PhpScriptRunConfigurationType"
  }
}
