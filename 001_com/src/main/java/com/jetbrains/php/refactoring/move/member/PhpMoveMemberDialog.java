/*
 * Provides the dialog that moves the static members of a PHP class into another class. It can
 * optionally turn the moved constants into enum cases. The constructor keeps only the static
 * member infos and builds the destination chooser; `init()` then builds the member table and the
 * "move as enum" checkbox. `doValidate` runs the conflict check on every validation pass.
 * `doAction` checks again, then inside a command resolves or creates the target class and hands
 * the selection to `PhpMoveMemberProcessor`. The static helpers decide whether enum mode is
 * allowed: every selected field must be a constant, their values must be distinct and not refer to
 * selected constants, and the types must be all int or all string.
 */
package com.jetbrains.php.refactoring.move.member;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.DependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.Alarm;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.actions.PhpNewClassDataProvider;
import com.jetbrains.php.actions.PhpNewClassDialog;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpDependencyMemberInfoModel;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.move.MoveToClassChooser;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveMemberDialog extends RefactoringDialog {

  public static final String HELP_ID = "refactoring.moveStaticMember";
  /**
   * Key under which the short name of the enum backing type is put into the properties of the
   * new-class template.
   */
  public static final String BACKED_TYPE = "BACKED_TYPE";
  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.move.member.PhpMoveMemberDialog#";
  private final MoveToClassChooser myMoveToClassChooser;
  protected List<PhpMemberInfo> myMemberInfos;
  protected DependencyMemberInfoModel<PhpClassMember, PhpMemberInfo> myMemberInfoModel;
  @Nullable protected PhpMemberSelectionPanel memberSelectionPanel;
  protected JBCheckBox myMoveConstantsAsEnumCheckBox;
  protected PhpClass myFromClass;
  private final Alarm myAlarm = new Alarm();

  public PhpMoveMemberDialog(@NotNull Project project, @NotNull PhpClass fromClazz, @NotNull PhpMemberInfoStorage storage) {
    super(project, true, true);

    // Cancels the alarm's pending requests when the dialog is disposed. The alarm itself is also
    // registered as a child disposable further down.
    Disposer.register(getDisposable(), new Disposable() {
      @Override
      public void dispose() {
        myAlarm.cancelAllRequests();
      }
    });

    myFromClass = fromClazz;

    List<PhpMemberInfo> infoList = storage.getClassMemberInfos(fromClazz);
    myMemberInfos = new ArrayList<PhpMemberInfo>();
    // Non-static members are dropped here, so the table, and therefore `getSelectedMembers`, never
    // contains instance members.
    for (PhpMemberInfo info : infoList) {
      PhpClassMember element = info.getMember();
      if (element.getModifier().isStatic()) {
        myMemberInfos.add(info);
      }
    }
    // The filter reads the current selection each time it runs. An interface is accepted only
    // while every checked member is a constant, and also when nothing is checked, since
    // `constantsOnly` of an empty collection is true.
    myMoveToClassChooser = new MoveToClassChooser(getProject(), getDisposable(),
                                                  aClass -> !aClass.isInterface() || constantsOnly(getSelectedMembers()),
                                                  PhpBundle.message("refactoring.move.method.label.text.field"));
    setTitle(PhpBundle.message("refactoring.move.member.title"));
    Disposer.register(getDisposable(), myAlarm);

    // Must come after the chooser and member list are built, because building the panels reads
    // both of them.
    init();
  }

  /**
   * Returns true for an empty collection, as `ContainerUtil.and` is true when there is no element
   * to fail.
   */
  public static boolean constantsOnly(@NotNull Collection<? extends PhpClassMember> members) {
    return ContainerUtil.and(members, member -> isConstant(member));
  }

  @Override
  public String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY_BASE;
  }

  @Override
  public String getHelpId() {
    return HELP_ID;
  }

  @Override
  @Nullable
  protected ValidationInfo doValidate() {

    // Live validation uses the chooser's current text and passes `inTimeValidation` true.
    return getInfo(getProject(), myMoveToClassChooser.getClassText());
  }

  @Nullable
  private ValidationInfo getInfo(@NotNull Project project, @NotNull String destClass) {
    final Collection<PhpClass> classes = getClasses(project, destClass);
    final String message = validateAllInfo(classes, true);
    if (message != null) {
      return new ValidationInfo(message);
    }
    // With no conflict message, the base dialog's own validation result is returned.
    return super.doValidate();
  }

  @NlsContexts.DialogMessage
  @Nullable
  protected String validateAllInfo(@NotNull Collection<PhpClass> classes, boolean inTimeValidation) {
    return PhpMoveMemberConflicts.getValidationResult(
      classes,
      myMoveToClassChooser.getClassText(),
      myFromClass,
      getSelectedMembers(),
      inTimeValidation,
      moveConstantsAsEnum()
    );
  }

  @NlsContexts.DialogMessage
  @Nullable
  public static String validateClassNames(@NotNull PhpClass fromClass,
                                          @NotNull String destClassText,
                                          @NotNull Collection<? extends PhpClass> classes) {
    // More than one match is an error, but no match is not: a missing class is created later in
    // `getTargetClass`. For example, source `\A\Foo` and destination `\A\Foo` gives the "should be
    // different" message.
    if (classes.size() > 1) {
      return PhpBundle.message("refactoring.move.members.there.are.several.classes.with.specified.name", destClassText);
    }
    if (classes.isEmpty()) {
      return null;
    }
    if (PhpLangUtil.equalsClassNames((classes.iterator().next().getFQN()), fromClass.getFQN())) {
      return RefactoringBundle.message("source.and.destination.classes.should.be.different");
    }

    return null;
  }

  @Override
  protected void doAction() {
    // Resolves and validates again with `inTimeValidation` false, so the final check runs even
    // though live validation already ran.
    Collection<PhpClass> classesForFQN = getClasses(getProject(), myMoveToClassChooser.getClassText());
    String message = validateAllInfo(classesForFQN, false);
    if (message != null) {
      CommonRefactoringUtil
        .showErrorMessage(PhpMoveMemberDelegate.getRefactoringName(), message, HELP_ID, myProject);
      return;
    }

    String className = myMoveToClassChooser.getClassText();
    if (className.isEmpty()) {
      CommonRefactoringUtil.showErrorMessage(PhpMoveMemberDelegate.getRefactoringName(),
                                             PhpBundle.message("refactoring.move.members.is.not.a.valid.class.name", ""),
                                             HELP_ID, myProject);
      return;
    }

    // Only the last segment of the name is checked; for `\App\Util\Consts` this is `Consts`.
    String name = PhpLangUtil.toShortName(className);
    if (!PhpNameUtil.isValidClassName(PhpLangUtil.toShortName(name))) {
      CommonRefactoringUtil.showErrorMessage(PhpMoveMemberDelegate.getRefactoringName(),
                                             PhpBundle.message("refactoring.move.members.is.not.a.valid.class.name", name),
                                             HELP_ID, myProject);
      return;
    }

    // Members disabled by the dependency model are not counted here even if they are checked.
    Collection<PhpClassMember> selectedMembers = getSelectedMembers();
    if (selectedMembers.isEmpty()) {
      CommonRefactoringUtil.showErrorMessage(PhpMoveMemberDelegate.getRefactoringName(),
                                             PhpBundle.message("refactoring.move.members.no.members.are.selected"),
                                             HELP_ID, myProject);
      return;
    }

    // Target resolution, possible class creation and the processor run inside this command. When
    // `getTargetClass` returns null, no refactoring runs.
    CommandProcessor.getInstance().executeCommand(getProject(), () -> {
      PhpClass targetClass = getTargetClass(classesForFQN);
      if (targetClass == null) return;
      final BaseRefactoringProcessor processor = new PhpMoveMemberProcessor(
        getProject(),
        myFromClass,
        targetClass,
        selectedMembers,
        moveConstantsAsEnum(),
        isOpenInEditor()
      );

      invokeRefactoring(processor);
    }, PhpMoveMemberDelegate.getRefactoringName(), HELP_ID);
  }

  /**
   * Returns null when no class is found and either preview is on or the user declines to create
   * one. Otherwise the first match is used; validation has already rejected more than one.
   */
  private PhpClass getTargetClass(Collection<PhpClass> classes) {
    final boolean moveConstantsAsEnum = moveConstantsAsEnum();
    if (classes.isEmpty()) {
      if (isPreviewUsages()) {
        CommonRefactoringUtil
          .showErrorMessage(PhpMoveMemberDelegate.getRefactoringName(), PhpBundle.message("refactoring.php.cannot.create.class"), HELP_ID,
                            myProject);
        return null;
      }

      return tryToCreateClass(myMoveToClassChooser.getClassText(), myFromClass, getProject(), moveConstantsAsEnum);
    }
    else {
      final PhpClass clazz = classes.iterator().next();
      assert clazz != null;
      // An existing class with no enum cases and no backing type gets a backing type, computed
      // from the selected constants, before the move.
      if (moveConstantsAsEnum && clazz.getEnumCases().isEmpty() && clazz.getBackedEnumType().isEmpty()) {
        insertBackedType(clazz, myProject, getSelectedConstants(), getRefactoringId());
      }
      return clazz;
    }
  }

  public static void insertBackedType(PhpClass clazz,
                                      Project project,
                                      Collection<PhpClassMember> members,
                                      String refactoringId) {
    // Runs the enum quick fix that inserts the backing type inside a write command carrying the
    // given refactoring id.
    WriteCommandAction.runWriteCommandAction(project, PhpMoveMemberDelegate.getRefactoringName(), refactoringId, () -> {
      PhpAnnotatorVisitor.PhpAddEnumBackedTypeQuickFix.insertBackedType(project, clazz, getBackedType(members));
    });
  }

  private boolean moveConstantsAsEnum() {
    // A hidden or disabled checkbox counts as unchecked. The box is created checked, so this guard
    // is what keeps enum mode off when it is hidden.
    return myMoveConstantsAsEnumCheckBox.isSelected() && myMoveConstantsAsEnumCheckBox.isVisible() && myMoveConstantsAsEnumCheckBox.isEnabled();
  }

  @Override
  public void doCancelAction() {
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(myProject, "move.static.members");
    super.doCancelAction();
  }

  @NotNull
  public Collection<PhpClassMember> getSelectedMembers() {
    // Keeps the order of `myMemberInfos`, and returns only rows that are checked and enabled by
    // the dependency model.
    final List<PhpClassMember> list = new ArrayList<PhpClassMember>(myMemberInfos.size());
    for (PhpMemberInfo info : myMemberInfos) {
      if (info.isChecked() && myMemberInfoModel.isMemberEnabled(info)) {
        list.add(info.getMember());
      }
    }
    return list;
  }

  @NotNull
  protected DependencyMemberInfoModel<PhpClassMember, PhpMemberInfo> createMemberInfoModel() {
    return new PhpDependencyMemberInfoModel(myFromClass);
  }

  @Nullable
  protected JComponent createNorthPanel() {
    return myMoveToClassChooser.createPanel();
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    final JPanel panel = new JPanel(new BorderLayout());

    // The panel must exist before `configureMoveAsEnumCheckBox`, which attaches a listener to its
    // table.
    memberSelectionPanel = new PhpMemberSelectionPanel(getMembersBorderTitle(), myMemberInfos, null);
    myMemberInfoModel = createMemberInfoModel();
    // The model receives an initial change over all infos before it is attached to the table, so
    // enabled states are computed from the start.
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange(myMemberInfos));
    memberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    memberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);
    configureMoveAsEnumCheckBox(panel);
    panel.add(memberSelectionPanel, BorderLayout.CENTER);

    return panel;
  }

  public static boolean isConstant(PhpClassMember classMember) {
    // Constants are represented as `Field` instances flagged as constant.
    return classMember instanceof Field && ((Field) classMember).isConstant();
  }

  private List<PhpClassMember> getSelectedConstants() {
    return ContainerUtil.filter(getSelectedMembers(), member -> isConstant(member));
  }

  private void configureMoveAsEnumCheckBox(@NotNull JPanel panel) {
    // Always created, checked by default, so `moveConstantsAsEnum` can read it even when enum mode
    // does not apply.
    myMoveConstantsAsEnumCheckBox = new JBCheckBox(PhpBundle.message("refactoring.move.members.move.as.enum.cases"), true);
    // Enum mode is offered only when the project's language level supports enums and the source
    // class has at least one own constant.
    if (PhpLanguageFeature.ENUM_CLASSES.isSupported(myProject) &&
        ContainerUtil.exists(myFromClass.getOwnFields(), member -> isConstant(member))) {
      updateMoveAsEnumCheckBox(isEnumEnabled());
      if (memberSelectionPanel == null) return;
      memberSelectionPanel.getTable().addMemberInfoChangeListener(event -> {
        Collection<PhpMemberInfo> changedMembers = event.getChangedMembers();
        // Eligibility is recomputed only when a changed row holds a `Field`, because method rows
        // do not affect it.
        if (ContainerUtil.exists(changedMembers, info -> info.getMember() instanceof Field)) {
          updateMoveAsEnumCheckBox(isEnumEnabled());
        }
      });

      // Typing in the destination field changes the target class, so eligibility is recomputed on
      // each edit.
      final EditorTextField textField = ObjectUtils.tryCast(myMoveToClassChooser.getPreferredFocusedComponent(), EditorTextField.class);
      if (textField == null) return;
      textField.addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(@NotNull DocumentEvent event) {
          updateMoveAsEnumCheckBox(isEnumEnabled());
        }
      });
      panel.add(myMoveConstantsAsEnumCheckBox, BorderLayout.NORTH);
    }
    else {
      // Hiding the box makes `moveConstantsAsEnum` return false regardless of its checked state.
      myMoveConstantsAsEnumCheckBox.setVisible(false);
    }
  }

  private void updateMoveAsEnumCheckBox(boolean isEnumEnabled) {
    myMoveConstantsAsEnumCheckBox.setEnabled(isEnumEnabled);
    // Disabling also unchecks the box; enabling it again does not re-check it.
    if (!isEnumEnabled) {
      myMoveConstantsAsEnumCheckBox.setSelected(false);
    }
  }

  /**
   * `targetClass` may be null when no class matches. With selected int constants A=1 and B=2 and
   * no target, the backing type is INT, so the result is true. A target enum backed by string
   * returns false. An empty enum without backing type is matched by any single valid constant.
   */
  public static boolean isEnumEnabled(PhpClass targetClass, Collection<PhpClassMember> selectedFields) {
    Collection<PhpClassMember> selectedConstants = ContainerUtil.filter(selectedFields, member -> isConstant(member));
    // Any selected field that is not a constant rules out enum mode.
    if (selectedConstants.size() != selectedFields.size()) {
      return false;
    }
    if (containsDuplicatedValues(selectedConstants)) {
      return false;
    }
    final PhpType backedType = getBackedType(selectedConstants);
    if (targetClass != null &&
        !(selectedConstants.size() == 1 &&
          targetClass.isEnum() &&
          targetClass.getBackedEnumType().isEmpty() &&
          targetClass.getEnumCases().isEmpty())
    ) {
      return targetClass.getBackedEnumType().equals(backedType);
    }
    return backedType != null;
  }

  private boolean isEnumEnabled() {
    List<PhpClassMember> selectedFields = ContainerUtil.filter(getSelectedMembers(), member -> member instanceof Field);
    PhpClass clazz = ContainerUtil.getFirstItem(getClasses(getProject(), myMoveToClassChooser.getClassText()));
    return isEnumEnabled(clazz, selectedFields);
  }

  /**
   * Compares default values by PSI equivalence, so `A = 1, B = 1` yields true. Members that are
   * not `ClassConstImpl` are skipped and never compared.
   */
  public static boolean containsDuplicatedValues(Collection<PhpClassMember> selectedConstants) {
    Set<PsiElement> values = new HashSet<>();
    for (PhpClassMember constant : selectedConstants) {
      ClassConstImpl classConst = ObjectUtils.tryCast(constant, ClassConstImpl.class);
      if (classConst == null) continue;
      PsiElement value = classConst.getDefaultValue();
      // A value that refers to a constant also counts as a conflict, since an enum case value must
      // stand on its own.
      if (ContainerUtil.exists(values, v -> PhpPsiUtil.areElementsEquivalent(value, v)) ||
          containsReferencesToConstants(value, selectedConstants)) {
        return true;
      }
      values.add(value);
    }
    return false;
  }

  private static boolean containsReferencesToConstants(PsiElement value, Collection<PhpClassMember> selectedConstants) {
    // Any global constant reference counts, selected or not. Class constant references count only
    // when they resolve to one of the selected members.
    if (!PsiTreeUtil.findChildrenOfAnyType(value, false, ConstantReference.class).isEmpty()) return true;
    Collection<ClassConstantReference> references = PsiTreeUtil.findChildrenOfAnyType(value, false, ClassConstantReference.class);
    Collection<PsiElement> constants = ContainerUtil.map(references, reference -> reference.resolve());
    return ContainerUtil.exists(constants, constant -> selectedConstants.contains(constant));
  }

  @Nullable
  public static PhpType getBackedType(Collection<PhpClassMember> selectedConstants) {
    PhpType backedType = null;
    for (PhpClassMember constant : selectedConstants) {
      PhpType constType = constant.getType();
      if ((backedType != null && !backedType.equals(constType)) ||
          (!constType.equals(PhpType.INT) && !constType.equals(PhpType.STRING))) {
        return null;
      }
      backedType = constType;
    }
    return backedType;
  }

  @Nullable
  private PhpClass tryToCreateClass(String className, PhpClass from, Project project, boolean moveConstantsAsEnum) {
    int answer = Messages.showYesNoDialog(project, PhpBundle.message("refactoring.move.members.class.0.does.not.exist", className),
                                          PhpMoveMemberDelegate.getRefactoringName(), Messages.getQuestionIcon());
    if (answer != Messages.YES) {
      return null;
    }
    // The new-class dialog starts in the directory that holds the source class's file.
    PhpNewClassDialog dialog = getNewClassDialog(className, project, from.getContainingFile().getParent(), moveConstantsAsEnum,
                                                 getSelectedConstants());
    if (!dialog.showAndGet()) {
      return null;
    }
    return createNewClass(from, project, dialog);
  }

  @Nullable
  public static PhpClass createNewClass(PhpClass from, Project project, PhpNewClassDataProvider dataProvider) {
    PsiFile file = createNewFile(project, from.getContainingFile().getParent(), dataProvider);
    if (file instanceof PhpFile) {
      // Takes the first class found in the created file, or null if the file is not a PHP file.
      return PhpPsiUtil.findClass((PhpFile) file, aClass -> true);
    }
    return null;
  }

  @Nullable
  private static PsiFile createNewFile(Project project, PsiDirectory directory, PhpNewClassDataProvider dataProvider) {
    return PhpCreateClassQuickFix.createClassInSeparateFile(project, dataProvider.getProperties(directory), dataProvider.getFilePath(),
                                                            dataProvider.getBaseDirectory(),
                                                            PhpBundle.message("refactoring.php.create.class"),
                                                            dataProvider.getTemplateName());
  }

  public static PhpNewClassDialog getNewClassDialog(String className,
                                                    Project project,
                                                    PsiDirectory directory,
                                                    boolean moveConstantsAsEnum,
                                                    List<PhpClassMember> selectedConstants) {
    // Anonymous subclass that pre-fills the standard new-class dialog from the entered name and
    // enum mode.
    return new PhpNewClassDialog(project, directory) {
      @Override
      @Nullable
      public JComponent getPreferredFocusedComponent() {
        return myFileNameTextField;
      }

      @Override
      protected void init() {
        super.init();
        // The namespace is the part of the value returned for `className` that comes before its
        // last backslash.
        String namespace = StringUtil.substringBeforeLast(PhpIndexImpl.getNamespace(className), "\\");
        String name = PhpLangUtil.toShortName(className);
        // In enum mode the template choice is locked, and the class name is always locked to the
        // entered name; the namespace stays editable.
        myTemplateComboBox.setEnabled(!moveConstantsAsEnum);
        myNameTextField.setEnabled(false);
        myNamespaceCombobox.setEnabled(true);
        setData(name, moveConstantsAsEnum ? ClassCreationType.ENUM : ClassCreationType.CLASS, name, namespace);
      }

      @Override
      @NotNull
      public Properties getProperties(@NotNull PsiDirectory directory) {
        // Starts from the default properties and adds the backing type's short name only in enum
        // mode and only when all constants share one valid type.
        final Properties properties = PhpCreateClassQuickFix.getDefaultDialogProperties(project, this);

        if (moveConstantsAsEnum) {
          PhpType backedType = PhpMoveMemberDialog.getBackedType(selectedConstants);
          if (backedType != null) {
            properties.setProperty(PhpMoveMemberDialog.BACKED_TYPE, PhpLangUtil.toShortName(backedType.toString()));
          }
        }

        return properties;
      }
    };
  }

  @NotNull
  private static Collection<PhpClass> getClasses(@NotNull Project project, @NotNull String text) {
    PhpIndex instance = PhpIndex.getInstance(project);
    final List<PhpClass> classesByFQN = new ArrayList<>();
    classesByFQN.addAll(instance.getClassesByFQN(text));
    classesByFQN.addAll(instance.getInterfacesByFQN(text));
    return classesByFQN;
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myMoveToClassChooser.getPreferredFocusedComponent();
  }

  /**
   * Returning false means validation is not postponed.
   */
  protected boolean postponeValidation() {
    return false;
  }

  @NlsContexts.Separator
  protected String getMembersBorderTitle() {
    return PhpBundle.message("refactoring.move.members.to.be.moved");
  }
}
