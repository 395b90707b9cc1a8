/*
 * Turns the wizard's Symfony settings into `ComposerProjectSettings` and runs
 * `ComposerProjectGenerator` with them. If a `composer` executable is on the PATH, it is used
 * directly; otherwise a phar execution is set up on the first configured PHP interpreter. The
 * project type picks the Composer package and the optional webapp addition, and the chosen
 * settings are logged as a usage event before generation starts.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.ide.util.projectWizard.WebProjectTemplate
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.symfony.SymfonyBundle
import com.intellij.symfony.SymfonyIcons
import com.jetbrains.php.composer.ComposerProjectGenerator
import com.jetbrains.php.composer.ComposerProjectSettings
import com.jetbrains.php.composer.addDependency.ComposerPackage
import com.jetbrains.php.composer.execution.executable.ExecutableComposerExecution
import com.jetbrains.php.composer.execution.phar.PharComposerExecution
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import org.jetbrains.annotations.Nls
import javax.swing.Icon

class SymfonyProjectGenerator : WebProjectTemplate<SymfonyProjectGeneratorSettings>(), Disposable.Default {
  override fun createPeer(): ProjectGeneratorPeer<SymfonyProjectGeneratorSettings> {
    return SymfonyGeneratorPeer()
  }

  override fun getDescription(): @Nls(capitalization = Nls.Capitalization.Sentence) String? {
    return SymfonyBundle.message("generator.create.new.symfony.project")
  }

  override fun getName(): @Nls(capitalization = Nls.Capitalization.Title) String {
    return SymfonyBundle.message("generator.name")
  }

  override fun getIcon(): Icon = SymfonyIcons.SymfonyLogo

  override fun generateProject(project: Project, baseDir: VirtualFile, settings: SymfonyProjectGeneratorSettings, module: Module) {
    // This is true when no `composer` executable is found on the PATH; the same flag is also
    // passed as the first argument of `ComposerProjectSettings`.
    val isDowload = PathEnvironmentVariableUtil.findExecutableInPathOnAnyOS("composer") === null

    val composerExecutable = when (isDowload) {
      true -> {
        // This yields null when no PHP interpreter is configured.
        val compatibleLocalInterpreter = PhpInterpretersManagerImpl.getInstance(project).interpreters.firstOrNull()?.id
        PharComposerExecution(compatibleLocalInterpreter, "", false)
      }

      false -> {
        ExecutableComposerExecution("composer")
      }
    }
    // The "latest" sentinel becomes null, and any other version string is passed through as
    // entered.
    val version = settings.version.get().takeIf { it != LATEST }
    val options = DEFAULT_OPTIONS

    // `DEMO` maps to `symfony/symfony-demo`, while `WEB` and `CONSOLE` both use
    // `symfony/skeleton`.
    val skeletonComponent = when (settings.projectType.get()) {
      SymfonyProjectType.DEMO -> SYMFONY_DEMO
      else -> SYMFONY_SKELETON
    }
    val package_ = ComposerPackage(skeletonComponent)

    // Only `WEB` projects add "webapp"; `CONSOLE` and `DEMO` pass null.
    val webapp = if (settings.projectType.get() === SymfonyProjectType.WEB) SYMFONY_WEBAPP else null

    val composerSettings = ComposerProjectSettings(
      isDowload, package_, version, options, composerExecutable, webapp,
      settings.createGit.get()
    )

    // The raw version string, including "latest", is logged before generation runs, so the event
    // is recorded even if Composer later fails.
    logGeneratedEvent(
      settings.projectType.get(),
      settings.version.get(),
      settings.createGit.get()
    )

    composerProjectGenerator.generateProject(project, baseDir, composerSettings, module)
  }

  private val composerProjectGenerator = ComposerProjectGenerator()
}
