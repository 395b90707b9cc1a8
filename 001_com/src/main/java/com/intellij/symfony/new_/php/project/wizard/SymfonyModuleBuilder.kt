/*
 * Exposes the Symfony new-project wizard through the module builder adapter.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.ide.wizard.GeneratorNewProjectWizardBuilderAdapter

class SymfonyModuleBuilder : GeneratorNewProjectWizardBuilderAdapter(SymfonyNewProjectWizard())
