// Stand-in for the platform's NewProjectWizardBaseStep: the first step of a new-project wizard, whose context, property
// graph and data the steps of a project template share.
package com.intellij.ide.wizard

interface NewProjectWizardBaseStep : NewProjectWizardStep
