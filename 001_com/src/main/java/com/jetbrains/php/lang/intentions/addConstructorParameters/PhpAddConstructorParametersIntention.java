/*
 * An intention on a private PHP field adds constructor parameters for fields the constructor never
 * writes, and appends `$this->field = $param;` assignments to the constructor body. isAvailable
 * and invoke apply the same filters. They require the caret's field, its class and the class's own
 * constructor, then collect the uninitialized fields with getUninitializedFields. invoke lets the
 * user pick among those fields and builds a field-to-parameter map with unique names and types. If
 * the constructor has references, it runs a change-signature refactoring that updates call sites
 * and generates the assignments in a callback; otherwise it edits the declaration directly in one
 * write command.
 */
package com.jetbrains.php.lang.intentions.addConstructorParameters;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.ide.util.MemberChooser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.actions.generation.PhpGenerateFieldAccessorHandlerBase;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs outside a write action (see startInWriteAction) because it may show dialogs; each edit
 * opens its own write command.
 */
public class PhpAddConstructorParametersIntention extends BaseElementAtCaretIntentionAction {

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final Field targetField = getTargetField(element);
    // Promoted constructor fields are already parameters, so there is nothing to add for them.
    if (targetField == null || targetField instanceof PhpPromotedFieldParameterImpl) {
      return;
    }

    final PhpClass clazz = targetField.getContainingClass();
    if (clazz == null) {
      return;
    }

    final Method constructor = clazz.getOwnConstructor();
    if (constructor == null) {
      return;
    }

    // The caret's field is preselected in the chooser; an empty result means the user cancelled or
    // selected nothing.
    final Collection<Field> selectedFields = chooseFields(getUninitializedFields(clazz), project, targetField);
    if (selectedFields.isEmpty()) {
      return;
    }

    if (!FileModificationService.getInstance().prepareFileForWrite(clazz.getContainingFile())) {
      return;
    }

    // The map is built before branching, so both edit paths use the same parameter names and types
    // in the same field order.
    Map<Field, PhpParameterInfo> fieldsToParameters = createFieldsToParametersMap(selectedFields, constructor);
    // A referenced constructor goes through change signature so existing call sites get the new
    // arguments; an unreferenced one only has its declaration edited.
    if (hasUsages(constructor)) {
      invokeChangeSignatureRefactoring(project, constructor, fieldsToParameters);
    }
    else {
      addParametersToConstructorDeclaration(project, constructor, fieldsToParameters);
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    final Field field = getTargetField(element);
    if (field == null) {
      return false;
    }

    final PhpClass clazz = field.getContainingClass();
    if (clazz == null || clazz.getOwnConstructor() == null) {
      return false;
    }

    // A cheap check on this field alone, made before scanning the constructor's control flow for
    // all fields.
    if (mayBeInitialized(field)) {
      return false;
    }

    // Rejects fields the constructor already writes, even when they pass the modifier,
    // default-value and setter checks.
    return getUninitializedFields(clazz).contains(field);
  }

  @NotNull
  protected Map<Field, PhpParameterInfo> createFieldsToParametersMap(@NotNull Collection<Field> fields, @NotNull Method constructor) {
    // Names start as the field names; PhpNameUtil.unique replaces any that clash with the
    // constructor's existing parameter names, so a new parameter never shadows an old one.
    List<String> initializingParametersNames = new ArrayList<>(ContainerUtil.map(fields, PhpNamedElement::getName));
    PhpNameUtil.unique(initializingParametersNames, ContainerUtil.map2Set(constructor.getParameters(), Parameter::getName));

    Project project = constructor.getProject();
    Map<Field, PhpParameterInfo> fieldsToParameters = new LinkedHashMap<>();
    // zip pairs fields with names positionally; both come from the same iteration of fields, so
    // each field gets its own name.
    for (Pair<Field, String> fieldToParameterName : ContainerUtil.zip(fields, initializingParametersNames)) {
      Field field = fieldToParameterName.first;
      // Created with index -1 and no type; the type is set below only when it can be written as a
      // hint.
      PhpParameterInfo parameterInfo = new PhpParameterInfo(-1, fieldToParameterName.second);
      PhpType fieldType = field.getType();
      // On a language level without scalar type hints, an int field yields an untyped parameter,
      // while a class-typed field is typed at every level.
      if (PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(project) || !PhpType.isScalar(fieldType, project)) {
        PhpType resolvedType = fieldType.global(project);
        // The type is made global, then written relative to the constructor's namespace, so
        // same-namespace classes appear by short name.
        parameterInfo.setType(resolvedType, resolvedType.toStringRelativized(constructor.getNamespaceName()));
      }
      fieldsToParameters.put(field, parameterInfo);
    }
    return fieldsToParameters;
  }

  private static void invokeChangeSignatureRefactoring(@NotNull Project project,
                                                       @NotNull Method constructor,
                                                       @NotNull Map<Field, PhpParameterInfo> fieldsToParameters) {

    PhpMethodDescriptor constructorDescriptor = new PhpMethodDescriptor(constructor);

    List<PhpParameterInfo> parameterInfos = constructorDescriptor.getParameters();
    // New parameters are appended after all existing ones, in the map's field order.
    parameterInfos.addAll(fieldsToParameters.values());

    // Assignments are deferred to a callback so they are generated as part of the refactoring
    // rather than before it runs.
    Runnable generateFieldAssignmentsCallback = () -> generateFieldAssignments(constructor, fieldsToParameters);

    addParameterUsingChangeSignature(project, constructorDescriptor, parameterInfos, generateFieldAssignmentsCallback, null);
  }

  /**
   * @param initialReference Additional variable to rename to the new parameter
   */
  public static void addParameterUsingChangeSignature(@NotNull Project project,
                                                      @NotNull PhpMethodDescriptor constructorDescriptor,
                                                      @NotNull List<PhpParameterInfo> parameterInfos,
                                                      @NotNull Runnable generateFieldAssignmentsCallback,
                                                      @Nullable Variable initialReference) {

    // Without a UI the processor runs directly with the given parameter list; otherwise the dialog
    // is shown and the rename happens only if the user confirms.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      PhpAddConstructorParametersChangeSignatureDialog
        .createPhpChangeSignatureProcessor(project,
                                           constructorDescriptor,
                                           constructorDescriptor.getVisibility(),
                                           parameterInfos,
                                           generateFieldAssignmentsCallback)
        .run();
      handleRenameInitialReference(project, constructorDescriptor, parameterInfos, initialReference);
    }
    else {
      PhpAddConstructorParametersChangeSignatureDialog changeSignatureDialog =
        new PhpAddConstructorParametersChangeSignatureDialog(project, constructorDescriptor, generateFieldAssignmentsCallback);
      changeSignatureDialog.setParameterInfos(parameterInfos);
      if (changeSignatureDialog.showAndGet()) {
        handleRenameInitialReference(project, constructorDescriptor, parameterInfos, initialReference);
      }
    }
  }

  /**
   * If the first new parameter ended up with a name different from initialReference, unresolved
   * variables of the old name inside the method are renamed to the parameter's name, so code
   * written before the parameter existed now refers to it.
   */
  private static void handleRenameInitialReference(@NotNull Project project,
                                                   @NotNull PhpMethodDescriptor constructorDescriptor,
                                                   @NotNull List<PhpParameterInfo> parameterInfos,
                                                   @Nullable Variable initialReference) {
    if (initialReference != null) {
      // Only the first new parameter is considered; any later ones are ignored for renaming.
      parameterInfos.stream().filter(ParameterInfo::isNew).findFirst().ifPresent(info -> {
        if (!info.getName().equals(initialReference.getName())) {
          List<Variable> variables = new ArrayList<>();
          constructorDescriptor.getMethod().accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpVariable(Variable variable) {
              // Only variables that resolve to nothing are collected; a variable of the same name
              // that resolves elsewhere is left alone.
              if (variable.getName().equals(initialReference.getName()) && variable.resolve() == null) {
                variables.add(variable);
              }
              // The super call continues the recursive walk into nested elements.
              super.visitPhpVariable(variable);
            }
          });
          // Variables are collected first and replaced afterwards in one write command, so the
          // tree is not modified while it is being visited.
          WriteCommandAction.writeCommandAction(project).run(() -> {
            for (Variable it : variables) {
              it.replace(PhpPsiElementFactory.createVariable(project, info.getName(), true));
            }
          });
        }
      });
    }
  }

  private static void addParametersToConstructorDeclaration(@NotNull Project project,
                                                            @NotNull Method method,
                                                            @NotNull Map<Field, PhpParameterInfo> fieldsToParameters) {
    // Signature change and assignments share one command titled by getTitle, so a single undo
    // reverts both.
    WriteCommandAction.runWriteCommandAction(project, getTitle(), null, () -> {
      Collection<PhpParameterInfo> parameterInfos = fieldsToParameters.values();
      PhpChangeSignatureProcessor.addParameterToFunctionSignature(project, method, parameterInfos);
      generateFieldAssignments(method, fieldsToParameters);
    });
  }

  @NotNull
  private static Collection<Field> chooseFields(@NotNull Collection<Field> uninitializedFields,
                                                @NotNull Project project,
                                                @NotNull Field toSelect) {
    // A lone candidate needs no choice, and without a UI every candidate is used.
    if (uninitializedFields.size() == 1) {
      return uninitializedFields;
    }

    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      return uninitializedFields;
    }

    // Nodes are reordered to match their order in the source file before being shown.
    Collection<PhpNamedElementNode> orderedUninitializedFields =
      PhpGenerateFieldAccessorHandlerBase.fixOrderToBeAsOriginalFiles(ContainerUtil.map2Array(uninitializedFields,
                                                                                              PhpNamedElementNode.class,
                                                                                              PhpNamedElementNode::new));

    MemberChooser<PhpNamedElementNode> fieldsChooser =
      new MemberChooser<>(orderedUninitializedFields.toArray(new PhpNamedElementNode[0]), false, true, project);
    fieldsChooser.setCopyJavadocVisible(false);
    fieldsChooser.selectElements(new ClassMember[]{new PhpNamedElementNode(toSelect)});
    fieldsChooser.setTitle(PhpBundle.message("intention.add.constructor.parameters.fields.chooser.dialog.title"));
    if (!fieldsChooser.showAndGet()) {
      return Collections.emptyList();
    }

    Collection<PhpNamedElementNode> selectedFieldNodes = fieldsChooser.getSelectedElements();
    // Guards against the chooser returning null selections even after the user confirms.
    if (selectedFieldNodes == null) {
      return Collections.emptyList();
    }

    List<Field> selectedFields = new ArrayList<>();
    for (PhpNamedElementNode fieldNode : selectedFieldNodes) {
      // Only nodes wrapping a Field are kept; anything else in the selection is dropped.
      if (fieldNode.getPsiElement() instanceof Field field) {
        selectedFields.add(field);
      }
    }
    return selectedFields;
  }

  private static boolean hasUsages(@NotNull Method constructor) {
    // One reference is enough to decide, so the search stops at the first hit.
    return ReferencesSearch.search(constructor).findFirst() != null;
  }

  private static boolean hasSetters(Field field) {
    // Any setter counts as a way to initialize the field outside the constructor.
    return new PhpAccessorsGenerator(field).findSetters().length > 0;
  }

  @NotNull
  private static Collection<Field> getUninitializedFields(@NotNull PhpClass clazz) {
    Method constructor = clazz.getOwnConstructor();

    // names of fields written to anywhere in the constructor's control flow
    Set<String> initializedFieldNames = new HashSet<>();
    // Without a constructor the set stays empty, so every own field passes the first filter.
    if (constructor != null) {
      for (PhpInstruction instruction : constructor.getControlFlow().getInstructions()) {
        instruction.process(new PhpInstructionProcessor() {
          @Override
          public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
            // Only write accesses mark a field as initialized; reads in the constructor do not.
            // Matching is by field name alone.
            if (instruction.getAccess().isWrite()) {
              FieldReference fieldReference = ObjectUtils.tryCast(instruction.getAnchor(), FieldReference.class);
              if (fieldReference != null) {
                initializedFieldNames.add(fieldReference.getName());
              }
            }
            return super.processAccessFieldByVariableInstruction(instruction);
          }
        });
      }
    }

    // A LinkedHashSet keeps declaration order for the chooser and the generated parameters while
    // removing duplicates.
    return StreamEx
      .of(clazz.getOwnFields())
      .filter(field -> !initializedFieldNames.contains(field.getName()))
      .filter(field -> !(field instanceof PhpPromotedFieldParameterImpl))
      .filter(Predicates.not(PhpAddConstructorParametersIntention::mayBeInitialized))
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static boolean mayBeInitialized(Field field) {
    PhpModifier fieldModifier = field.getModifier();
    // Treated as possibly initialized elsewhere when the field is non-private, static, has a
    // default value, or has a setter; such fields are never offered.
    return !fieldModifier.isPrivate() || fieldModifier.isStatic() || isInitializedInplace(field) || hasSetters(field);
  }

  private static void generateFieldAssignments(@NotNull Method constructor, @NotNull Map<Field, PhpParameterInfo> fieldsToParameters) {
    if (fieldsToParameters.isEmpty()) {
      return;
    }

    // The method's body block; without one, for example on an abstract constructor, no assignments
    // are added.
    PsiElement groupStatement = PhpPsiUtil.getChildByCondition(constructor, GroupStatement.INSTANCEOF);
    if (groupStatement == null) {
      return;
    }

    for (Map.Entry<Field, PhpParameterInfo> fieldToParameter : fieldsToParameters.entrySet()) {
      // Parsed from text such as `$this->name = $name;`, where the second name is the parameter's,
      // which may differ from the field's after uniquifying.
      AssignmentExpression assignmentExpression = PhpPsiElementFactory.createPhpPsiFromText(
        constructor.getProject(),
        AssignmentExpression.class,
        "$this->" + fieldToParameter.getKey().getName() + " = $" + fieldToParameter.getValue().getName() + ";"
      );

      // The semicolon follows the parsed expression as a sibling; addRangeBefore copies the
      // expression through the semicolon before the body's last child, the closing brace, so
      // assignments land at the end in map order.
      PsiElement semicolon = assignmentExpression.getNextSibling();
      if (semicolon == null) {
        // Returns from the whole method, so assignments for any remaining fields are skipped too.
        return;
      }
      groupStatement.addRangeBefore(assignmentExpression, semicolon, groupStatement.getLastChild());
    }
  }

  // a field declared with a default value has '=' right before its last child
  private static boolean isInitializedInplace(@NotNull Field field) {
    // Whitespace between the '=' and the default value is skipped when looking back from the last
    // child.
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(field.getLastChild(), true), PhpTokenTypes.opASGN);
  }

  @Nullable
  private static Field getTargetField(@NotNull PsiElement element) {
    // Yields a field only when the caret element is a direct child of a Field declaration;
    // otherwise null makes the intention unavailable.
    return ObjectUtils.tryCast(element.getParent(), Field.class);
  }

  @Override
  public @NotNull String getFamilyName() {
    // Family name and text are identical, both taken from getTitle.
    return getTitle();
  }

  @Override
  @NotNull
  public String getText() {
    return getTitle();
  }

  @Override
  public boolean startInWriteAction() {
    // False because invoke may show choosers and dialogs and opens its own write commands where it
    // edits.
    return false;
  }

  @Nls
  public static String getTitle() {
    return PhpBundle.message("intention.add.constructor.parameters");
  }
}
