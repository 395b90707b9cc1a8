package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.inspections.PhpUnusedFieldDefaultValueInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private static class PhpSplitIdentifiersToEnumCasesQuickFix extends PsiUpdateModCommandAction<PhpEnumCase> {
    private PhpSplitIdentifiersToEnumCasesQuickFix(@NotNull PhpEnumCase enumCase) {
      super(enumCase);
    }

    @Override
    protected void invoke(@NotNull ActionContext context,
                          @NotNull PhpEnumCase enumCase,
                          @NotNull ModPsiUpdater updater) {
      PhpClass containingClass = enumCase.getContainingClass();
      if (containingClass == null) return;

      // The set is seeded with every existing case name of the containing class, the case being
      // split included.
      Collection<String> alreadyTakenEnumCases =
        new HashSet<>(ContainerUtil.map2Set(containingClass.getEnumCases(), enumCaseElement -> enumCaseElement.getName()));
      final List<PsiElement> identifiersToDelete = new ArrayList<>();
      final Collection<PhpEnumCase> enumCasesNamesToInsert = new ArrayList<>();

      processRedundantEnumCaseNameIdentifiers(enumCase, identifier -> {
        identifiersToDelete.add(identifier);
        // Names already declared in the enum, or already inserted earlier in this pass, are still
        // deleted from the list but get no new case, so duplicates are never created.
        if (alreadyTakenEnumCases.add(identifier.getText())) {
          PsiElement defaultValue = getNextDefaultValue(identifier);
          PhpEnumCase enumCaseToInsert = PhpPsiElementFactory.createEnumCase(context.project(), identifier.getText(), defaultValue != null ? defaultValue.getText() : null);
          enumCasesNamesToInsert.add(enumCaseToInsert);
        }
      });

      // Insertion runs before deletion so each new case is built from identifier text and default
      // values that are still in the tree.
      insertNewCases(enumCase, containingClass, enumCasesNamesToInsert);
      deleteRedundantIdentifiers(enumCase, identifiersToDelete);
    }

    @Nullable
    private static PsiElement getNextDefaultValue(PsiElement identifier) {
      // A default value is taken only when the next non-whitespace sibling is an assignment token
      // followed by an expression; otherwise the new case gets no value.
      PsiElement assignment = PhpPsiUtil.getNextSiblingIgnoreWhitespace(identifier, true);
      return PhpPsiUtil.isOfType(assignment, PhpTokenTypes.opASGN) ?
             ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(assignment, true), PhpExpression.class) : null;
    }

    // Deletes the extra identifiers, starting at the comma before the first one
    private static void deleteRedundantIdentifiers(@NotNull PsiElement enumCase, List<PsiElement> identifiersToDelete) {
      if (!identifiersToDelete.isEmpty()) {
        @NotNull PsiElement first = ContainerUtil.getFirstItem(identifiersToDelete);
        @Nullable PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(first, true);
        // Starting at the comma before the first extra identifier removes the separator too, so
        // the kept first name is left without a trailing comma.
        if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.opCOMMA)) first = prev;
        // The range stops before the last child of the enum case, so its final token, such as the
        // terminating semicolon, survives the deletion.
        @Nullable PsiElement last = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(enumCase.getLastChild(), true);
        enumCase.deleteChildRange(first, last);
      }
    }

    private static void insertNewCases(@NotNull PsiElement enumCase, PhpClass containingClass, Collection<PhpEnumCase> enumCasesToInsert) {
      PsiElement anchor = enumCase;
      for (PhpEnumCase caseToInsert : enumCasesToInsert) {
        // Each new case becomes the anchor for the next one, so the inserted cases keep the order
        // in which the identifiers appeared after the original case.
        anchor = containingClass.addAfter(caseToInsert, anchor);
      }
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.split.into.multiple.enum.cases");
    }
  }

  private static class PhpInitializePropertyInConstructorQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    protected PhpInitializePropertyInConstructorQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    protected void invoke(@NotNull final ActionContext context, @NotNull final PsiElement defaultValue, @NotNull ModPsiUpdater updater) {
      final Field field = PhpPsiUtil.getParentOfClass(defaultValue, Field.class);
      // The action is applied to a default value inside a field of a class; both asserts state
      // that precondition.
      assert field != null;
      final PhpClass clazz = field.getContainingClass();
      assert clazz != null;
      final Method constructor = PhpIntroduceFieldHandler.getOrCreateConstructor(clazz);

      final Statement initStatement = PhpIntroduceFieldHandler
        .getFieldInitialization(context.project(), field.getName(), false, defaultValue.getText());

      final GroupStatement methodBlock = PsiTreeUtil.getChildOfType(constructor, GroupStatement.class);
      assert methodBlock != null;
      // A block with no child elements holds only its braces, so the statement goes after the
      // opening brace; otherwise it goes before the closing brace, after any existing statements.
      if (methodBlock.getChildren().length == 0) {
        methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
      }
      else {
        methodBlock.addBefore(initStatement, methodBlock.getLastChild());
      }

      // The field is replaced only after the initializer is built, since the initializer text
      // comes from the default value that this replacement removes.
      field.replace(PhpUnusedFieldDefaultValueInspection.PhpRemoveFieldDefaultValueQuickFix.createFieldWithoutDefaultValue(context.project(), field));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.initialize.property.in.constructor");
    }
  }

  private static class PhpAddPropertyHooksQuickFix extends PsiUpdateModCommandAction<Field> {

    protected PhpAddPropertyHooksQuickFix(@NotNull Field element) {
      super(element);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Field element, @NotNull ModPsiUpdater updater) {
      PsiElement propertyHooks = PhpPsiElementFactory.createPropertyHooks(element.getProject(), "get; set;");
      if (propertyHooks == null) return;
      // The semicolon after the field is dropped because the hook block ends the declaration
      // itself.
      PsiElement semicolon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
      if (PhpPsiUtil.isOfType(semicolon, PhpTokenTypes.opSEMICOLON)) {
        semicolon.delete();
      }
      // The hooks are appended as the last child of the field, after the semicolon has been
      // removed.
      element.addAfter(propertyHooks, element.getLastChild());
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.quick.fix.add.property.hooks");
    }
  }

  private static class PhpAppendFieldDeclaredTypeToHookParameterTypeQuickFix extends PsiUpdateModCommandAction<Parameter> {
    private final PhpType myTypeToAdd;
    private final String myNewParameterPresentation;

    protected PhpAppendFieldDeclaredTypeToHookParameterTypeQuickFix(@NotNull Parameter element,
                                                                    PhpType typeToAdd,
                                                                    PhpType fieldType) {
      super(element);
      // Only the types the field does not already declare are kept, so the parameter never gets a
      // type it already accepts. For a field type of int and a type to add of int|string, the kept
      // part is string and the shown result is int|string.
      myTypeToAdd = typeToAdd.filterOut(type -> fieldType.getTypes().contains(type));
      myNewParameterPresentation = fieldType.add(myTypeToAdd).toString();
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Parameter element, @NotNull ModPsiUpdater updater) {
      PhpTypeDeclaration typeDeclaration = element.getTypeDeclaration();
      if (typeDeclaration == null) {
        // Without a type declaration the parameter is rebuilt with only the added types before its
        // name.
        Parameter newParameter = PhpPsiElementFactory.createComplexParameter(element.getProject(), myTypeToAdd + " $" + element.getName());
        element.replace(newParameter);
      }
      else {
        // With an existing declaration the missing types are appended to it in place.
        PhpHierarchyChecksInspection.PhpAppendNonCompatibleClassReferencesToParameterQuickFix
          .appendNonCompatibleClassReferencesToParameter(element, myTypeToAdd);
      }
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.quick.fix.change.append.field.declared.type", myNewParameterPresentation);
    }
  }

  /**
   * This action wraps the language level switch so that it can be offered as a mod command action.
   */
  private static class PhpSwitchLanguageLevelModCommandAction implements ModCommandAction {
    private final PhpLanguageLevel myLevel;
    private final Project myProject;

    protected PhpSwitchLanguageLevelModCommandAction(@NotNull Project project, @NotNull PhpLanguageLevel level) {
      myLevel = level;
      myProject = project;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpSwitchLanguageLevelQuickFix.getInstance(myLevel).getFamilyName();
    }

    @Override
    public @Nullable Presentation getPresentation(@NotNull ActionContext context) {
      return Presentation.of(getFamilyName());
    }

    @Override
    public @NotNull ModCommand perform(@NotNull ActionContext context) {
      // The language level is changed outside of the mod command, which itself does nothing
      ApplicationManager.getApplication().invokeLater(() -> {
        PhpProjectConfigurationFacade.getInstance(myProject).setLanguageLevel(myLevel);
      });
      return ModCommand.nop();
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull ActionContext context) {
      // The preview comes from the shared switch quick fix for the same level, so both show the
      // same text.
      return ((PhpSwitchLanguageLevelQuickFix)PhpSwitchLanguageLevelQuickFix.getInstance(myLevel)).generatePreview();
    }
  }
}
