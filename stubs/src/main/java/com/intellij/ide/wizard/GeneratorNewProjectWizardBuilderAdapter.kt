// Stand-in for the platform's GeneratorNewProjectWizardBuilderAdapter: a module builder that creates its project with a
// new-project wizard (the host has no new-project dialog that would run the wizard's steps).
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.ModuleBuilder
import com.intellij.ide.util.projectWizard.WebTemplateNewProjectWizardBase

open class GeneratorNewProjectWizardBuilderAdapter(val wizard: WebTemplateNewProjectWizardBase) : ModuleBuilder()
