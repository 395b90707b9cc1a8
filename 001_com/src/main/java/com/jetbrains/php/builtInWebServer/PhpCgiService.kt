/*
 * Runs php-cgi as the FastCGI backend of the built-in web server, one service per project.
 * createProcessHandler finds php-cgi next to the configured local interpreter and builds its
 * command line. On the first start it also subscribes to workspace configuration changes. The
 * listener compares a freshly resolved path with currentPhpCgiPath and resets the process handler
 * when they differ. Resolution failures go through one shared notification whose link opens the
 * PHP settings.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.OSProcessHandler
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.PathUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import com.jetbrains.php.config.PhpProjectConfigurable
import com.jetbrains.php.run.PhpExecutionUtil
import com.jetbrains.php.ui.PhpUiUtil
import com.jetbrains.php.util.pathmapper.PhpPathMapper

import icons.PhpIcons

import java.io.File
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.Icon
import javax.swing.event.HyperlinkEvent

import org.jetbrains.io.fastCgi.FastCgiService

@Service(Service.Level.PROJECT)
class PhpCgiService(project: Project) : FastCgiService(project) {
  companion object {
    internal fun getInstance(project: Project): PhpCgiService = project.service<PhpCgiService>()
  }

  /**
   * Flipped once by compareAndSet, so the configuration listener is subscribed at most once per
   * service, however often the process is started.
   */
  private val configurationChangedListenerAdded = AtomicBoolean()

  /**
   * Volatile so the path written in createProcessHandler is visible to the listener, which reads
   * and clears it.
   */
  @Volatile
  private var currentPhpCgiPath: String? = null

  // show all notification as one, don't flood the user with a lot of notifications
  private val notification = SingletonNotificationManager("PHP-CGI Server", NotificationType.ERROR)

  override fun createProcessHandler(project: Project, port: Int): OSProcessHandler? {
    // Returns null without building a command line when no usable php-cgi is found; getPhpCgiPath
    // has already notified and logged why.
    val phpCgi = getPhpCgiPath(project, notification) ?: return null
    val commandLine = GeneralCommandLine()
    currentPhpCgiPath = phpCgi.path
    commandLine.exePath = currentPhpCgiPath!!
    addPhpIniParameters(project, commandLine)
    // bind to the loopback address only
    commandLine.addParameter("-e")
    commandLine.addParameter("-b")
    commandLine.addParameter("${InetAddress.getLoopbackAddress().hostAddress}:$port")
    project.guessProjectDir()?.let {
      commandLine.setWorkDirectory(PathUtil.toSystemDependentName(it.path))
    }

    val processHandler = OSProcessHandler(commandLine)
    // Subscribes only once a process handler exists; later calls return at once.
    addConfigurationChangedListener()
    return processHandler
  }

  // restarts php-cgi when the configured interpreter no longer points to the running executable
  private fun addConfigurationChangedListener() {
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) {
      return
    }

    // Connecting with the service as parent disposable ties the subscription's lifetime to the
    // service.
    project.messageBus.connect(this@PhpCgiService)
      .subscribe(PhpProjectWorkspaceConfiguration.TOPIC, PhpProjectWorkspaceConfigurationListener {
        val path = currentPhpCgiPath ?: return@PhpProjectWorkspaceConfigurationListener
        // Passing null for the notification manager keeps this check silent, so failures here are
        // only logged.
        val phpCgi = getPhpCgiPath(project, null)
        // A missing php-cgi or a different path, for example after switching interpreters, clears
        // the stored path and resets the handler; an unchanged path leaves the process running.
        if (phpCgi == null || phpCgi.path != path) {
          currentPhpCgiPath = null
          processHandler.reset()
        }
      })
  }

  private fun addPhpIniParameters(project: Project, commandLine: GeneralCommandLine) {
    val interpreterName = PhpProjectConfigurationFacade.getInstance(project).projectConfiguration.interpreterName
    val interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)
    val customIni = interpreter?.customIni
    // A null or empty custom ini adds no -c option.
    if (StringUtil.isNotEmpty(customIni)) {
      commandLine.addParameters("-c", customIni!!)
    }
  }

  /**
   * Looks for PHP_CGI in the directory of the interpreter's PHP executable. Missing or remote
   * interpreters and a missing file each return null after an optional notification and a warning
   * log.
   */
  private fun getPhpCgiPath(project: Project, notification: SingletonNotificationManager?): File? {
    val interpreterName = PhpProjectConfigurationFacade.getInstance(project).projectConfiguration.interpreterName
    val interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)
    if (interpreter == null) {
      notification?.notify(PhpBundle.message("php.interpreter.not.configured.title"), PhpBundle.message("php.interpreter.not.configured"), project) {
        it.isSuggestionType = true
        it.setListener(notificationListener)
      }
      logger<PhpCgiService>().warn("cannot find interpreter $interpreterName")
      return null
    }
    else if (interpreter.isRemote) {
      notification?.notify(PhpBundle.message("php.interpreter.is.remote.title"), PhpBundle.message("php.interpreter.is.remote.message"), project) {
        it.isSuggestionType = true
        it.setListener(notificationListener)
      }
      logger<PhpCgiService>().warn("built-in web server does not support remote interpreters: $interpreterName")
      return null
    }

    val parent = interpreter.pathToPhpExecutable?.let { PathUtil.getParentPath(it) }
    // A null executable path or one without a parent yields no candidate and falls into the
    // not-found branch.
    val phpCgi = if (parent == null) null else File(parent, PhpProjectConfigurationFacade.PHP_CGI)
    if (phpCgi != null && phpCgi.exists()) {
      return phpCgi
    }
    else {
      notification?.notify(PhpBundle.message("php.cgi.not.found.title", PhpProjectConfigurationFacade.PHP_CGI), PhpBundle.message("php.cgi.not.found"), project) {
        it.setListener(notificationListener)
      }
      logger<PhpCgiService>().warn("php-cgi not found $interpreterName")
      return null
    }
  }

  override fun configureConsole(consoleBuilder: TextConsoleBuilder) {
    consoleBuilder.filters(*PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project)))
  }

  override fun getConsoleToolWindowId(): String = "PHP-CGI Server"

  override fun getConsoleToolWindowIcon(): Icon = PhpIcons.PhpIcon

  /**
   * Shared by all three notifications: following the link expires the notification and opens the
   * PHP project settings.
   */
  private val notificationListener = object : NotificationListener.Adapter() {
    override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
      notification.expire()
      PhpUiUtil.editConfigurable(project, PhpProjectConfigurable(project))
    }
  }
}
