/*
 * Adds a PHP entry to the new-project wizard, whose step shows a Composer panel and, on finish,
 * creates a web module from the base name and content path. The step exposes the Composer choice
 * through the wizard data interface. During module setup, if that choice is on, composer.json is
 * generated from the panel's dependency lists.
 */
package com.jetbrains.php

import com.intellij.icons.AllIcons
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.NewProjectWizardBaseData.Companion.baseData
import com.intellij.ide.wizard.NewProjectWizardStep
import com.intellij.ide.wizard.language.LanguageGeneratorNewProjectWizard
import com.intellij.ide.wizard.setupProjectFromBuilder
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.WebModuleBuilder
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.PlatformUtils

class PhpNewProjectWizard : LanguageGeneratorNewProjectWizard {

  override val name = "PHP"
  override val icon = AllIcons.Language.Php
  override val ordinal = 700

  override fun createStep(parent: NewProjectWizardStep) = Step(parent)
  /**
   * The entry is offered only when the running IDE is IntelliJ IDEA Ultimate.
   */
  override fun isEnabled(context: WizardContext): Boolean = PlatformUtils.isIdeaUltimate()

  class Step(parent: NewProjectWizardStep) : AbstractNewProjectWizardStep(parent), PhpNewProjectWizardData {
    private var composerPanel = ComposerPanel(propertyGraph)
    // Delegates to the panel's property, so the wizard data and the checkbox read and write one
    // shared value.
    override var useComposer by composerPanel.useComposerProperty

    override fun setupProject(project: Project) {
      val builder = object : WebModuleBuilder<Any>() {
        override fun setupModule(module: Module?) {
          super.setupModule(module)
          if (useComposer) module?.project?.let {
            // Composer generation runs after the base module setup, and only when Composer is enabled
            // and the module has a project.
            generateComposerProject(it, composerPanel.requireDevDependencies, composerPanel.requireDependencies)
          }
        }
      }
      // Throws if the base step data is absent, so name and path must be available before the
      // builder is applied.
      builder.name = baseData!!.name
      builder.contentEntryPath = baseData!!.contentEntryPath
      setupProjectFromBuilder(project, builder)
    }

    override fun setupUI(builder: Panel) {
      builder.row {
        cell(composerPanel.panel).align(Align.FILL)
      }
    }
  }
}
