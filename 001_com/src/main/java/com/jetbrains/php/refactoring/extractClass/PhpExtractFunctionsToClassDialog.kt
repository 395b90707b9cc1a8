/*
 * Shows the Extract Class dialog, with a PSR namespace and directory panel, a class name field and
 * a list of candidate functions to tick. findValidationError checks the class name and, when one
 * is given, the namespace against the project's language level. Both the live doValidate and the
 * final doAction use that check. When the user confirms, the ticked function infos, the class
 * name, the namespace and a file configuration for "<ClassName>.php" in the chosen directory go to
 * PhpExtractFunctionsToClassProcessor. A path error raised while building that configuration is
 * shown as an error message, and the refactoring does not run.
 */
package com.jetbrains.php.refactoring.extractClass

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.refactoring.ui.RefactoringDialog
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.refactoring.PhpFileCreationInfo
import com.jetbrains.php.refactoring.PhpNameUtil
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel
import java.awt.Dimension
import javax.swing.JComponent

class PhpExtractFunctionsToClassDialog : RefactoringDialog {

  private val mySelectedMember: Function
  private val myClassNameToTextField: JBTextField = JBTextField()
  private val myPsrNamespacePanel: PhpPsrNamespacePanel
  private var myFunctionInfos: List<PhpFunctionInfo>
  private val mySelectedMembersPanel: PhpFunctionSelectionPanel

  /**
   * Delegates first, so the prefilled name and namespace are written after the fields exist and
   * after init() has built the UI.
   */
  constructor(
    myClassName: String,
    myNamespace: String,
    function: Function,
    functionInfos: List<PhpFunctionInfo>
  ) : this(function, functionInfos) {
    myClassNameToTextField.text = myClassName
    myPsrNamespacePanel.namespaceField.editorTextField.text = myNamespace
  }

  /**
   * The namespace panel is registered with the dialog's disposable, so it is disposed with the
   * dialog. init() comes last because it builds the UI through createCenterPanel, which reads the
   * fields assigned above.
   */
  constructor(function: Function, functionInfos: List<PhpFunctionInfo>) : super(function.project, false) {
    mySelectedMember = function

    myPsrNamespacePanel = PhpPsrNamespacePanel(mySelectedMember.project, "", mySelectedMember.containingFile, JBUI.insets(2))
    Disposer.register(getDisposable(), myPsrNamespacePanel as Disposable)

    myFunctionInfos = functionInfos
    mySelectedMembersPanel = PhpFunctionSelectionPanel(PhpBundle.message("functions.to.be.extracted"), myFunctionInfos, null)
    mySelectedMembersPanel.setMinimumSize(Dimension(-1, 200))

    setTitle(PhpBundle.message("refactoring.extract.class.extract.to.class"))
    init()
  }

  override fun getPreferredFocusedComponent(): JComponent {
    return myClassNameToTextField
  }

  override fun getHelpId(): String {
    return "refactorj.extractClass"
  }

  override fun doAction() {
    val error = findValidationError()
    // Checking again here keeps an invalid name or namespace from reaching the processor, even if
    // live validation has not flagged it.
    if (error != null) {
      CommonRefactoringUtil.showErrorMessage(title, error.message, helpId, myProject)
      return
    }
    try {
      val processor = PhpExtractFunctionsToClassProcessor(
        mySelectedMember.project, selectedMemberInfos, myClassNameToTextField.text, myPsrNamespacePanel.namespaceName,
        PhpFileCreationInfo.generateConfiguration(
          myProject, myPsrNamespacePanel.selectedDirectory, myClassNameToTextField.text + ".php"
        )
      )
      invokeRefactoring(processor)
    }
    catch (e: PhpFilePathValidationException) {
      showErrorMessage(e.message!!)
    }
  }

  private fun showErrorMessage(@NlsContexts.DialogMessage message: String) {
    CommonRefactoringUtil.showErrorMessage(title, message, helpId, myProject)
  }

  /**
   * Recomputed on each read, so it reflects the ticks as they stand when doAction runs.
   */
  private val selectedMemberInfos: List<PhpFunctionInfo>
    get() =
      myFunctionInfos.filter { info: PhpFunctionInfo -> info.isChecked }

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        cell(myPsrNamespacePanel).align(AlignX.FILL)
      }
      row {
        cell(myClassNameToTextField).label(PhpBundle.message("refactoring.extract.class.dialog.class"), LabelPosition.TOP)
          .align(AlignX.FILL)
      }
      // Only this row is resizable, so extra dialog height goes to the function list.
      row {
        cell(mySelectedMembersPanel)
          .align(com.intellij.ui.dsl.builder.Align.FILL)
      }
        .resizableRow()
    }
  }

  override fun doValidate(): ValidationInfo? {
    return findValidationError()
  }

  /**
   * False makes validation run right away instead of waiting for the first edit.
   */
  override fun postponeValidation(): Boolean {
    return false
  }

  private fun findValidationError(): ValidationInfo? {
    val namespaceName = myPsrNamespacePanel.namespaceName
    val className = myClassNameToTextField.text

    if (!PhpNameUtil.isValidClassName(className)) {
      return ValidationInfo(PhpBundle.message("validation.class.not.valid.name", className), myClassNameToTextField)
    }

    // An empty namespace skips this check; a non-empty one must be a valid full namespace name for
    // the project's current PHP language level.
    if (StringUtil.isNotEmpty(namespaceName) && !PhpNameUtil.isValidNamespaceFullName(namespaceName, PhpLanguageLevel.current(getProject()))) {
      return ValidationInfo(
        PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName),
        myPsrNamespacePanel.namespaceField
      )
    }

    return null
  }
}
