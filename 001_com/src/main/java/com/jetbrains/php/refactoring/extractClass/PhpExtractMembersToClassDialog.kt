/*
 * Shows a dialog for moving chosen members of a PHP class into a new class. The constructor builds
 * a namespace panel, a member table and a signature preview, then calls init(), which lays them
 * out through createCenterPanel. Edits to the class-name field and changes in the table rebuild
 * the preview from the checked members. On confirmation, doAction validates the input and passes
 * the names, target directory and accessor flag to PhpExtractMembersToClassProcessor. Statistics
 * pairs are gathered from construction onward and logged once, on either apply or cancel.
 */
package com.jetbrains.php.refactoring.extractClass

import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFileSystemItem
import com.intellij.refactoring.ui.MemberSelectionPanelBase
import com.intellij.refactoring.ui.RefactoringDialog
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.util.ui.JBUI
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClassMember
import com.jetbrains.php.lang.psi.elements.PhpReturnType
import com.jetbrains.php.refactoring.PhpFileCreationInfo
import com.jetbrains.php.refactoring.PhpMemberInfo
import com.jetbrains.php.refactoring.PhpNameUtil
import com.jetbrains.php.refactoring.extractClass.ui.PhpClassSignaturePreview
import com.jetbrains.php.refactoring.extractClass.ui.PhpMemberModelInfo
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionTable
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel
import java.awt.Dimension
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.event.DocumentEvent

class PhpExtractMembersToClassDialog : RefactoringDialog {
  private val mySelectedMember: PhpClassMember
  private val myContainingClass: PhpClass?
  private var myMemberInfos: List<PhpMemberInfo>
  private val myClassNameToTextField = JBTextField()
  private var myPsrNamespacePanel: PhpPsrNamespacePanel
  private var mySelectedMembersPanel: MemberSelectionPanelBase<PhpClassMember, PhpMemberInfo, PhpMemberSelectionTable>
  /**
   * Assigned only inside createCenterPanel, which runs during init(), so reading it before init()
   * throws.
   */
  lateinit var myGenerateAccessors: JCheckBox
  private var myExtractClassPreview: PhpClassSignaturePreview
  /**
   * Starts with the member counts from construction; close-time values are appended before
   * logging.
   */
  private val myStatisticsData: MutableList<EventPair<*>>
  /**
   * Stays true unless the list-based constructor passes another value.
   */
  private var myInvokedExplicitly = true

  constructor(initialMember: PhpClassMember, memberInfos: List<PhpMemberInfo>) : super(initialMember.getProject(), false) {
    mySelectedMember = initialMember
    myContainingClass = initialMember.containingClass

    val project = mySelectedMember.getProject()
    val defaultNamespaceName = myContainingClass?.namespaceName ?: ""
    // Defaults to the containing class's namespace, or to an empty name when the member has no
    // containing class.
    myPsrNamespacePanel = PhpPsrNamespacePanel(project, defaultNamespaceName, mySelectedMember.containingFile as PsiFileSystemItem, JBUI.insets(2))
    myExtractClassPreview = PhpClassSignaturePreview("", getProject(), PhpFileType.INSTANCE)
    // Tying the panel to the dialog's disposable releases it when the dialog closes.
    Disposer.register(this.disposable, myPsrNamespacePanel)

    myMemberInfos = memberInfos
    // For example, five member infos with two already checked give NUMBER_OF_MEMBERS 5 and
    // NUMBER_OF_PRESELECTED_MEMBERS 2.
    myStatisticsData = mutableListOf(
      PhpExtractClassDialogOptionsLogger.NUMBER_OF_MEMBERS.with(myMemberInfos.size),
      PhpExtractClassDialogOptionsLogger.NUMBER_OF_PRESELECTED_MEMBERS.with(myMemberInfos.filter { it.isChecked }.size)
    )

    val table = PhpMemberSelectionTable(memberInfos, null)
    // Wraps the table's existing model in PhpMemberModelInfo, which also receives the containing
    // class and this dialog.
    table.setMemberInfoModel(PhpMemberModelInfo(table.getMemberInfoModel(), initialMember.containingClass, this))
    mySelectedMembersPanel = MemberSelectionPanelBase<PhpClassMember, PhpMemberInfo, PhpMemberSelectionTable>(
      PhpBundle.message("refactoring.extract.class.dialog.members.to.be.extracted"),
      table
    )
    // Minimum heights of 200 for the table and 130 for the preview keep both visible in the
    // layout.
    mySelectedMembersPanel.setMinimumSize(Dimension(-1, 200))
    myExtractClassPreview.setMinimumSize(Dimension(-1, 130))

    title = PhpBundle.message("refactoring.extract.class.extract.to.class")
    // Must run after the panels above exist, because createCenterPanel places them and assigns
    // myGenerateAccessors; the listeners are attached only afterwards.
    init()

    myClassNameToTextField.getDocument().addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        updateSignaturePreview()
      }
    })
    (mySelectedMembersPanel.table as PhpMemberSelectionTable).addMemberInfoChangeListener { updateSignaturePreview() }
    // Fills the preview once, with the current, possibly empty, class name.
    updateSignaturePreview()
  }

  /**
   * Takes the first info's member as the selected member, so an empty list fails with an index
   * error.
   */
  constructor(memberInfos: List<PhpMemberInfo>, invokedExplicitly: Boolean) : this(memberInfos[0].member as PhpClassMember, memberInfos) {
    myInvokedExplicitly = invokedExplicitly
  }

  /**
   * The name is set after the primary constructor has attached its listener, so setText also
   * refreshes the preview.
   */
  constructor(myClassName: String, function: PhpClassMember, memberInfos: List<PhpMemberInfo>) : this(function, memberInfos) {
    myClassNameToTextField.setText(myClassName)
  }

  override fun getPreferredFocusedComponent(): JComponent = myClassNameToTextField

  /**
   * With name Foo and one checked method bar(int $x): string, the result is "class Foo{\n\tpublic
   * function bar(int $x):string {}\n\n}".
   */
  fun updateSignaturePreview() {
    myExtractClassPreview.setSignature("class " + myClassNameToTextField.getText() + "{\n" +
                                       membersPreviewString + "\n}")
  }

  override fun doAction() {
    // Runs the same checks as doValidate, so the processor is never built from a name that fails
    // them.
    val error = findValidationError()
    if (error != null) {
      CommonRefactoringUtil.showErrorMessage(title, error.message, helpId, myProject)
      return
    }

    // The new file is named after the class, so "Foo" becomes "Foo.php" in the directory chosen in
    // the namespace panel.
    try {
      invokeRefactoring(
        PhpExtractMembersToClassProcessor(
          mySelectedMember.getProject(),
          myContainingClass!!,
          getSelectedMemberInfos(),
          myClassNameToTextField.getText(),
          myPsrNamespacePanel.getNamespaceName(),
          PhpFileCreationInfo.generateConfiguration(
            myProject,
            myPsrNamespacePanel.getSelectedDirectory(),
            myClassNameToTextField.getText() + ".php"
          ),
          myGenerateAccessors.isSelected
        )
      )
    }
    catch (e: PhpFilePathValidationException) {
      // A rejected file path is reported in an error dialog and no refactoring is started.
      val message: String = e.message!!
      showErrorMessage(message)
    }
  }

  private val membersPreviewString: String
    get() {
      var previewString = ""
      // Members appear in the order of myMemberInfos, counting only the checked ones.
      for (memberInfo in getSelectedMemberInfos()) {
        previewString += "\t" + memberDeclarationText(memberInfo)
        // A field line ends with ";" and no newline, while a method line already ends with "\n",
        // so only fields get one added here.
        if (memberInfo.member is Field) {
          previewString += "\n"
        }
      }
      return previewString
    }

  private fun memberDeclarationText(memberInfo: PhpMemberInfo): String {
    val phpClassMember = memberInfo.member as PhpClassMember
    var memberDeclarationText = ""
    if (phpClassMember is Method) {
      // The parameter list's source text is copied verbatim between the parentheses of the preview
      // signature.
      val childByCondition = PhpPsiUtil.getChildByCondition(phpClassMember, ParameterList.INSTANCEOF) as? ParameterList

      memberDeclarationText = "public function " + phpClassMember.getName() + "(" + childByCondition?.text + ")" + returnType(
        phpClassMember) + " {}\n"
    }
    else if (phpClassMember is Field) {
      // A field with a type declaration gets the type text and a space before its own text;
      // members that are neither methods nor fields add nothing.
      memberDeclarationText = "public " + fieldType(phpClassMember) + phpClassMember.text + ";"
    }
    return memberDeclarationText
  }

  private fun fieldType(phpClassMember: Field): String {
    val typeDeclaration = phpClassMember.getTypeDeclaration()
    return if (typeDeclaration != null) typeDeclaration.text + " " else ""
  }

  private fun returnType(phpClassMember: Method): String {
    // Only a PhpReturnType counts; the suffix has no space after the colon, as in ":string".
    val typeDeclaration = phpClassMember.getTypeDeclaration() as? PhpReturnType
    return if (typeDeclaration != null) ":" + typeDeclaration.text else ""
  }

  /**
   * Rows run namespace, class name, member table, accessor checkbox, preview; the table and
   * preview rows share any extra height.
   */
  override fun createCenterPanel(): JComponent = panel {
    row {
      cell(myPsrNamespacePanel).align(AlignX.FILL)
    }
    row {
      cell(myClassNameToTextField).label(PhpBundle.message("refactoring.extract.class.dialog.class"), LabelPosition.TOP).align(AlignX.FILL)
    }
    row {
      cell(mySelectedMembersPanel).align(Align.FILL)
    }.resizableRow()
    row {
      // Checked by default; doAction and the statistics both read this same component.
      myGenerateAccessors = checkBox(PhpBundle.message("refactoring.extract.class.dialog.generate.accessors")).selected(true).component
    }
    row {
      cell(myExtractClassPreview).align(Align.FILL)
    }.resizableRow()
  }

  /**
   * Recomputed on every call from isChecked, so it always matches the table's current checks.
   */
  fun getSelectedMemberInfos(): List<PhpMemberInfo> {
    return myMemberInfos.filter { it.isChecked }
  }

  private fun showErrorMessage(@NlsContexts.DialogMessage message: String) {
    CommonRefactoringUtil.showErrorMessage(title, message, helpId, myProject)
  }

  override fun doValidate(): ValidationInfo? = findValidationError()
  /**
   * Returning false lets validation run while the user edits, instead of waiting for the first
   * confirmation.
   */
  override fun postponeValidation(): Boolean = false

  override fun getHelpId(): String {
    return "refactorj.extractClass"
  }

  /**
   * Checks run in order and the first failure wins: class name syntax, then the namespace only
   * when non-empty, then a clash with a field of the containing class; null means valid.
   */
  private fun findValidationError(): ValidationInfo? = when {
    else -> {
      val namespaceName: String = myPsrNamespacePanel.namespaceName
      val className = myClassNameToTextField.getText()

      when {
        !PhpNameUtil.isValidClassName(className) ->
          ValidationInfo(PhpBundle.message("validation.class.not.valid.name", className), myClassNameToTextField)

        StringUtil.isNotEmpty(namespaceName) &&
        !PhpNameUtil.isValidNamespaceFullName(namespaceName, PhpLanguageLevel.current(getProject())) ->
          ValidationInfo(PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName), myPsrNamespacePanel.namespaceField)

        else -> when {
          myContainingClass!!.findFieldByName(className, false) != null ->
            ValidationInfo(PhpBundle.message("refactoring.validation.class.error.property.with.name.0.is.already.exists", className),
                           myClassNameToTextField)

          else -> null
        }
      }
    }
  }

  /**
   * Records the invocation mode, selected count, accessor choice and applied=true, logs once, then
   * continues the normal refactor flow.
   */
  override fun doRefactorAction() {
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.INVOKED_EXPLICITLY.with(myInvokedExplicitly))
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.NUMBER_OF_SELECTED_MEMBERS.with(getSelectedMemberInfos().size))
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.GENERATE_ACCESSORS.with(myGenerateAccessors.isSelected))
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.REFACTORING_APPLIED.with(true))
    PhpExtractClassDialogOptionsLogger.DIALOG_CLOSED.log(myProject, myStatisticsData)
    super.doRefactorAction()
  }

  /**
   * The cancel path logs only the invocation mode and applied=false, without the selected count or
   * accessor choice.
   */
  override fun doCancelAction() {
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.INVOKED_EXPLICITLY.with(myInvokedExplicitly))
    myStatisticsData.add(PhpExtractClassDialogOptionsLogger.REFACTORING_APPLIED.with(false))
    PhpExtractClassDialogOptionsLogger.DIALOG_CLOSED.log(myProject, myStatisticsData)
    super.doCancelAction()
  }
}
