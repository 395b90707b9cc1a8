/*
 * Defines the Symfony entry in the web-template new-project wizard. It takes its id, name and icon
 * from one SymfonyProjectGenerator made per wizard, with every word of the name capitalized. The
 * step it creates is given that same generator.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.ide.util.projectWizard.WebTemplateNewProjectWizardBase
import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.ide.wizard.NewProjectWizardStep
import com.intellij.openapi.util.text.StringUtil
import javax.swing.Icon

class SymfonyNewProjectWizard : WebTemplateNewProjectWizardBase() {
    private val template = SymfonyProjectGenerator()

    private val id = template.id
    private val name = StringUtil.capitalizeWords(template.name, true)
    private val icon = template.icon

    override fun getId(): String = id
    override fun getName(): String = name
    override fun getIcon(): Icon = icon
    override fun createTemplateStep(parent: NewProjectWizardBaseStep): NewProjectWizardStep {
        return SymfonyNewProjectWizardStep(parent, template)
    }
}
