/*
 * Moves file-level constants into a class as class constants. findUsages collects every reference
 * to every constant, and performMainRefactoring then handles one constant at a time: it picks out
 * the usages that resolve to it, declares it in the target class, rewrites those usages and
 * deletes the old declaration. The files whose usages changed get their imports optimized once,
 * after all the constants. The static helpers take part in these steps and can be called on their
 * own.
 */
package com.jetbrains.php.refactoring.move.constant;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Moves file-level constants (const or define) into a class as class constants: each is declared in the class, its
 * usages become Class::NAME (importing the class where needed), and the original declaration goes.
 */
public final class PhpMoveFileConstantProcessor extends PhpBaseRefactoringProcessor {
  /**
   * Moved in this collection's iteration order.
   */
  private final Collection<Constant> myConstants;
  private final PhpClass myTargetClass;

  public PhpMoveFileConstantProcessor(@NotNull Collection<Constant> constants, @NotNull PhpClass targetClass) {
    super(targetClass.getProject());
    myConstants = constants;
    myTargetClass = targetClass;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        // The constants are what the usage view lists as the elements being moved.
        return myConstants.toArray(PsiElement.EMPTY_ARRAY);
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpMoveFileConstantDelegate.getRefactoringNameText();
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // One UsageInfo per reference found, for all the constants together; they are split back by
    // constant when the move is performed.
    List<UsageInfo> usages = new ArrayList<>();
    for (Constant constant : myConstants) {
      usages.addAll(findUsages(constant));
    }
    return usages.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    Set<PsiFile> affectedFiles = new HashSet<>();
    for (Constant constant : myConstants) {
      List<UsageInfo> constantUsages = new ArrayList<>();
      for (UsageInfo usage : usages) {
        // Only constant references that still resolve to this constant count; any other usage is
        // skipped and its file is not recorded.
        if (usage.getElement() instanceof ConstantReference reference && reference.resolve() == constant) {
          constantUsages.add(usage);
          affectedFiles.add(usage.getFile());
        }
      }
      // The copy reads the constant's value and doc comment, so it has to come before the
      // declaration is deleted.
      copyConstantToClass(myProject, constant, myTargetClass);
      replaceUsages(constantUsages, constant, myTargetClass);
      deleteOriginalConstantDeclaration(constant);
    }
    // The set holds each file once, however many usages or constants it had.
    optimizeImports(affectedFiles);
  }

  @Override
  protected @NotNull String getCommandName() {
    return PhpMoveFileConstantDelegate.getRefactoringNameText();
  }

  public static @NotNull Collection<UsageInfo> findUsages(@NotNull Constant constant) {
    List<UsageInfo> usages = new ArrayList<>();
    // GlobalSearchScope.allScope searches the project together with its libraries.
    for (var reference : ReferencesSearch.search(constant, GlobalSearchScope.allScope(constant.getProject())).findAll()) {
      usages.add(new UsageInfo(reference));
    }
    return usages;
  }

  /** Declares the constant, with its value and doc comment, in the class and returns the class constant. */
  public static @NotNull Field copyConstantToClass(@NotNull Project project, @NotNull Constant constant, @NotNull PhpClass targetClass) {
    PsiElement value = constant.getValue();
    // The value's text is copied as written, e.g. const LIMIT = 10; gives a class constant LIMIT =
    // 10; a constant with no value gets null.
    PhpPsiElement declaration = PhpPsiElementFactory.createClassConstant(project, null, constant.getName(), value != null ? value.getText() : "null");
    PhpDocComment comment = constant.getDocComment();
    // The doc comment is copied, so the original can go with the declaration it documents.
    PsiElement inserted = PhpCodeEditUtil.insertClassMemberWithPhpDoc(targetClass, declaration, comment != null ? (PhpDocComment)comment.copy() : null);
    // The search includes the inserted element itself, which may be the field or wrap it.
    Field field = PsiTreeUtil.findChildOfType(inserted, Field.class, false);
    assert field != null : "no class constant in " + inserted.getText();
    return field;
  }

  /** Each usage of the constant becomes Class::NAME; the class is imported, or named self, where that is needed. */
  public static void replaceUsages(@NotNull Collection<UsageInfo> usages, @NotNull Constant constant, @NotNull PhpClass targetClass) {
    for (UsageInfo usage : usages) {
      // Usages that are not plain constant references are left as they are.
      if (!(usage.getElement() instanceof ConstantReference reference)) continue;
      // The result is the class name written before ::, so a usage LIMIT becomes that name
      // followed by ::LIMIT.
      String className = PhpMoveMemberProcessor.importClassAndGetName(reference, Collections.emptyList(), targetClass.getFQN());
      ClassConstantReference newReference =
        PhpPsiElementFactory.createFromText(reference.getProject(), ClassConstantReference.class, className + "::" + constant.getName() + ";");
      // The trailing semicolon lets the text parse as a statement; when no class constant
      // reference comes out of it, the usage stays unchanged.
      if (newReference != null) reference.replace(newReference);
    }
  }

  /** Deletes the constant's declaration: its whole statement (and doc comment) when it declares only this constant. */
  public static void deleteOriginalConstantDeclaration(@NotNull Constant constant) {
    // The search stops at a group statement; a define() call has no const statement, so this gives
    // null.
    PsiElement constants = PhpPsiUtil.getParentByCondition(constant, ConstantImpl.CONST_STATEMENT_CONDITION, GroupStatement.INSTANCEOF);
    // In a list such as const A = 1, B = 2; only this constant and its comma go, and the others
    // stay declared.
    if (constants != null && PhpPsiUtil.getChildren(constants, Constant.class::isInstance).size() > 1) {
      PhpCodeEditUtil.removeStatementWithDelivery(constant, PhpTokenTypes.opCOMMA);
      return;
    }
    // Otherwise the whole enclosing statement goes, or the constant alone when it has none.
    Statement statement = PhpPsiUtil.getParentOfClass(constants != null ? constants : constant, false, Statement.class);
    PsiElement toDelete = statement != null ? statement : constant;
    PhpDocComment comment = constant.getDocComment();
    // The range starts at the doc comment when it is a sibling of the deleted element, so both go
    // in one step.
    toDelete.getParent().deleteChildRange(comment != null && comment.getParent() == toDelete.getParent() ? comment : toDelete, toDelete);
  }

  /** Writes a qualified reference by its short name when the name can be imported into the element's scope. */
  public static void replaceReferenceWithResolvedImport(@NotNull Project project, @NotNull PhpPsiElement context, @NotNull PhpReference reference) {
    // Both the FQN and a namespace qualifier are needed; a reference written without a qualifier
    // is left alone.
    String fqn = reference.getFQN();
    PsiElement namespace = PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    if (fqn == null || namespace == null) return;
    // Only when the import is in place is the qualifier dropped, e.g. \App\Util\Config becomes
    // Config.
    if (PhpCodeEditUtil.importIfNeeded(reference, fqn, PhpCodeInsightUtil.findScopeForUseOperator(context))) {
      namespace.delete();
    }
  }
}
