/*
 * Adds a plain New PHP File action built from a single template kind, shown only while a registry
 * flag is on.
 */
package com.jetbrains.php.actions

import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiDirectory
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIcons

class PhpSimpleNewFileAction : CreateFileFromTemplateAction(), DumbAware {
  override fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder) {
    // The dialog offers exactly one kind, and the third addKind argument is the name of the file
    // template used to create the file.
    builder
      .setTitle(PhpBundle.message("dialog.title.new.php.file"))
      .addKind(PhpBundle.message("list.item.php.file"), PhpIcons.PHP_FILE, "PHP File")
  }

  override fun getActionName(directory: PsiDirectory?, newName: String, templateName: String?): String {
    return PhpBundle.message("command.name.create.php.file", newName)
  }

  override fun update(e: AnActionEvent) {
    // With the flag off the action is hidden and disabled and the base update never runs; with it
    // on, the base class decides.
    if (!Registry.`is`("php.simple.new.file.action")) {
      e.presentation.setEnabledAndVisible(false)
    }
    else {
      super.update(e)
    }
  }
}
