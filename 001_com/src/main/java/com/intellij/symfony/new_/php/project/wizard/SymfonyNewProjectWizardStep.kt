/*
 * Lays out the Symfony new-project wizard step and hands project setup to a web-template step. The
 * template's peer draws its settings into the Kotlin UI DSL panel, and an error label below them
 * shows the peer's current validation message. The peer is created lazily, so the first
 * `peer.value` call builds it and later calls reuse it.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.ide.util.projectWizard.WebTemplateProjectWizardStep
import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import javax.swing.JComponent
import javax.swing.JLabel

class SymfonyNewProjectWizardStep(
  private val parent: NewProjectWizardBaseStep,
  template: SymfonyProjectGenerator,
) : AbstractNewProjectWizardStep(parent) {

  private val peer = template.createLazyPeer()
  private val webTemplateStep = WebTemplateProjectWizardStep(parent, template)

  override fun setupUI(builder: Panel) {
    // This `SettingsStep` adapter adds only components passed to `addSettingsComponent`, each on
    // its own row; labelled and expert fields are dropped.
    peer.value.buildUI(object : SettingsStep {
      override fun getContext() = parent.context
      override fun addSettingsComponent(component: JComponent) {
        builder.row { cell(component) }
      }

      override fun addSettingsField(label: String, field: JComponent) {}
      override fun addExpertPanel(panel: JComponent) {}
      override fun addExpertField(label: String, field: JComponent) {}
    })
    val errorLabel = JLabel("").also { it.foreground = JBColor.RED }
    builder.row {
      cell(errorLabel)
        .align(AlignX.FILL)
        .validationRequestor { peer.value.addSettingsListener { errorLabel.text = peer.value.validate()?.message.orEmpty() } }
        .validationOnApply { peer.value.validate() }
    }
  }

  override fun setupProject(project: Project) {
    webTemplateStep.setupProject(project)
  }
}
