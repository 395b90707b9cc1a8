/*
 * Quick fix that runs the run configuration derived from a PSI element's context, using the given
 * executor or, by default, the standard run executor. The configuration found when the fix is
 * built only supplies its displayed name. applyFix looks the configuration up again from the
 * problem's element. The executor supplies both the action text and the icon.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiElement
import com.intellij.util.ui.UIUtil

import javax.swing.Icon

open class PhpRunActionFix(private val myExecutor: Executor,
                               element: PsiElement) : LocalQuickFix, Iconable {
  constructor(element: PsiElement) : this(DefaultRunExecutor.getRunExecutorInstance(), element)
  /**
   * Resolved once at construction; getFamilyName dereferences it with !!, so it has to be non-null
   * whenever the name is requested.
   */
  private val myConfiguration: RunnerAndConfigurationSettings? = ConfigurationContext(element).configuration

  override fun getFamilyName(): String {
    return UIUtil.removeMnemonic(myExecutor.getStartActionText(ProgramRunnerUtil.shortenName(myConfiguration!!.name, 0)))
  }

  override fun availableInBatchMode(): Boolean {
    // Not offered in batch mode, only for individual problems.
    return false
  }

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // If no configuration can be derived from the element at apply time, the fix does nothing.
    val configuration = ConfigurationContext(descriptor.psiElement).configuration
                        ?: return
    ExecutionUtil.runConfiguration(configuration, myExecutor)
  }

  override fun getIcon(flags: Int): Icon {
    return myExecutor.icon
  }

  override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
    // The preview is empty because applying the fix starts a run rather than editing the file.
    return IntentionPreviewInfo.EMPTY
  }
}
