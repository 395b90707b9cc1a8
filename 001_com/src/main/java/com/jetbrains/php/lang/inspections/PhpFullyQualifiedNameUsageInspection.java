/*
 * Flags PHP class, constant, function and PHPDoc type references written with a namespace
 * qualifier that could be imported by a use statement in the enclosing scope. The visitor sends
 * each reference kind through one filter, fqnShouldBeImported, with the matching use keyword.
 * Accepted references go to registerWarning, which marks the namespace qualifier and, in the
 * editor only, also the name. Both problems offer the same quick fix type, which finds the
 * reference again from the marked element and adds the import. The ENABLE_IN_FILE_SCOPE and
 * IGNORE_GLOBAL_NAMESPACE options are read by the filter and shown as checkboxes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseImportQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.intentions.PhpImportClassIntention;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpGroupUseElement.PhpUseKeyword;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.isFullyQualified;
import static com.jetbrains.php.lang.inspections.PhpUnnecessaryFullyQualifiedNameInspection.collectAliasesExceptFqn;
import static com.jetbrains.php.lang.inspections.PhpUnnecessaryFullyQualifiedNameInspection.inCoversDefaultClassTag;
import static com.jetbrains.php.lang.inspections.PhpUnnecessaryFullyQualifiedNameInspection.phpdocUseFqcn;
import static com.jetbrains.php.lang.psi.PhpGroupUseElement.PhpUseKeyword.CLASS;
import static com.jetbrains.php.lang.psi.PhpGroupUseElement.PhpUseKeyword.CONSTANT;
import static com.jetbrains.php.lang.psi.PhpGroupUseElement.PhpUseKeyword.FUNCTION;

/**
 * This inspection is opposite to PhpUnnecessaryFullyQualifiedNameInspection.
 * It detects all usages of fully qualified names that should be imported (code style configurable).
 */
public final class PhpFullyQualifiedNameUsageInspection extends PhpFqnInspectionBase implements CleanupLocalInspectionTool {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    // One visitor instance per pass, closing over holder and isOnTheFly so that each check can
    // report directly.
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        // Each code reference is first normalized with getClassReferenceAt; a null result is
        // rejected at the start of fqnShouldBeImported.
        check(PhpPsiUtil.getClassReferenceAt(classReference), CLASS);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        check(PhpPsiUtil.getClassReferenceAt(reference), CONSTANT);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        check(PhpPsiUtil.getClassReferenceAt(reference), FUNCTION);
      }

      @Override
      public void visitPhpDocType(PhpDocType type) {
        // PHPDoc types are left alone when the doc style keeps fully qualified names, and are
        // otherwise always checked as classes.
        if (phpdocUseFqcn(type)) {
          return;
        }
        if (fqnShouldBeImported(type, CLASS)) {
          registerWarning(type, holder, isOnTheFly);
        }
      }

      private void check(PhpReference reference, PhpGroupUseElement.PhpUseKeyword keyword) {
        if (fqnShouldBeImported(reference, keyword)) {
          registerWarning(reference, holder, isOnTheFly);
        }
      }

      // Passes only if every check holds: the reference can be imported, has a fully qualified
      // name, is not an ignored global name or inside @coversDefaultClass, and sits in an allowed
      // scope. Its name must also not collide with existing names, still be qualified after
      // simplification, and not have its short name taken by another alias.
      private boolean fqnShouldBeImported(@Nullable PhpReference reference, PhpGroupUseElement.@NotNull PhpUseKeyword keyword) {
        if (reference == null || !PhpImportClassIntention.canBeImported(reference)) {
          return false;
        }
        final String fqn = reference.getFQN();
        if (fqn == null || !PhpLangUtil.isFqn(fqn)) {
          return false;
        }
        if (isGlobalNamespaceFqn(fqn) && IGNORE_GLOBAL_NAMESPACE) {
          return false;
        }
        // Ignore references inside @coversDefaultClass tags
        if (inCoversDefaultClassTag(reference)) {
          return false;
        }

        final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(reference);
        if (scope == null) {
          return false;
        }
        // Namespace scopes always qualify; a file-level scope counts only when
        // ENABLE_IN_FILE_SCOPE is set, and any other scope is rejected.
        if (!((ENABLE_IN_FILE_SCOPE && scope instanceof PhpFile) || scope instanceof PhpNamespace)) {
          return false;
        }
        final String immediateFQN = PhpCodeInsightUtil.getImmediateFQN(reference);
        if (immediateFQN == null || !PhpLangUtil.isFqn(immediateFQN)) {
          return false;
        }
        // An import whose short name clashes with a declared or imported element of the same kind
        // would change meaning, so such references are skipped.
        if (PhpCodeInsightUtil.hasNameConflicts(scope, immediateFQN, getElementType(keyword))) {
          return false;
        }

        // If the name relative to the scope is already unqualified, there is no qualifier left to
        // replace with an import.
        String simplifiedFqn = PhpCodeInsightUtil.createQualifiedName(scope, immediateFQN);
        if (isShortName(simplifiedFqn)) {
          return false;
        }

        Map<String, String> usedNames = collectAliasesExceptFqn(scope, fqn, keyword);
        // The alias map is keyed by lower-cased short name and leaves out the reference's own FQN.
        // A different FQN already imported as, say, "foo" blocks an import for a reference whose
        // short name is "Foo".
        return !usedNames.containsKey(StringUtil.toLowerCase(PhpLangUtil.toShortName(immediateFQN)));
      }

      // Turns the use keyword into the element type that hasNameConflicts expects; the switch
      // covers all three keywords.
      private PhpCodeInsightUtil.ImportElementType getElementType(PhpUseKeyword keyword) {
        return switch (keyword) {
          case CONSTANT -> PhpCodeInsightUtil.ImportElementType.CONSTANT;
          case FUNCTION -> PhpCodeInsightUtil.ImportElementType.FUNCTION;
          case CLASS -> PhpCodeInsightUtil.ImportElementType.CLASS;
        };
      }
    };
  }

  @NotNull
  @Override
  protected Key<? extends PhpFqnInspectionBase> getShortNameKey() {
    return SHORT_NAME_KEY;
  }

  private void registerWarning(PhpReference reference, @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // The problem sits on the namespace qualifier, so a reference with no qualifier child is never
    // reported.
    final PsiElement namespaceReference = PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    if (namespaceReference == null) {
      return;
    }

    final ProblemHighlightType highlightType = getHighlightType(reference);
    // INFORMATION problems are not shown in batch runs, so they are dropped there instead of
    // adding invisible results.
    if (highlightType == ProblemHighlightType.INFORMATION && !isOnTheFly) {
      return;
    }

    holder.registerProblem(namespaceReference, getProblem(), highlightType, getQuickFixes(reference, FIX_ON_NAMESPACE));

    final ASTNode nameNode = reference.getNameNode();
    if (nameNode != null && isOnTheFly) {
      // The range spans the name node from its second character to its end; a 4-character name
      // gives offsets 1 to 4. The name problem is added only in the editor and always at
      // INFORMATION level.
      TextRange range = new TextRange(1, nameNode.getTextLength());
      holder.registerProblem(nameNode.getPsi(), getProblem(), ProblemHighlightType.INFORMATION, range,
                             getQuickFixes(reference, FIX_ON_CLASSNAME));
    }
  }

  /**
   * True when stripping the namespace leaves the text unchanged: "Foo" is short, while "A\Foo"
   * becomes "Foo" and is not.
   */
  public static boolean isShortName(@NonNls String name) {
    return StringUtil.equals(name, PhpLangUtil.toShortName(name));
  }

  @NotNull
  static ProblemHighlightType getHighlightType(@NotNull PhpReferenceBase reference) {
    if (!isFullyQualified(reference)) {
      return ProblemHighlightType.INFORMATION;
    }
    else if (PhpPsiUtil.getParentByCondition(reference, false, PhpDocType.INSTANCEOF, Statement.INSTANCEOF) != null) {
      // Reference inside a PHPDoc type
      return ProblemHighlightType.WEAK_WARNING;
    }
    else {
      // Reference could be simplified
      return ProblemHighlightType.LIKE_UNUSED_SYMBOL;
    }
  }

  /**
   * Shared stateless fix instances that differ only in the displayed text: one for the qualifier
   * problem and one for the name problem.
   */
  private final static PhpImportQualifierQuickFix FIX_ON_NAMESPACE =
    new PhpImportQualifierQuickFix(PhpBundle.message("replace.qualifier.with.an.import"));
  private final static PhpImportQualifierQuickFix FIX_ON_CLASSNAME =
    new PhpImportQualifierQuickFix(PhpBundle.message("quickfix.remove.unnecessary.qualifier.on.class.name"));
  private final static Key<PhpFullyQualifiedNameUsageInspection> SHORT_NAME_KEY = Key.create("PhpFullyQualifiedNameUsageInspection");

  /**
   * Both fixes hold only a localized title, which serves as the family name and as the command
   * name passed to the import.
   */
  private static final class PhpImportQualifierQuickFix extends PhpQuickFixBase {
    @Nls
    private final String myName;

    private PhpImportQualifierQuickFix(@Nls String name) {
      myName = name;
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return myName;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor element is either the qualifier or the name node. getClassReferenceAt maps
      // it back to the owning reference, and the fix does nothing if that fails.
      PsiElement element = descriptor.getPsiElement();
      PhpReference reference = PhpPsiUtil.getClassReferenceAt(element);
      if (reference == null) return;

      // The immediate FQN and the use scope are resolved again at apply time instead of stored, so
      // the fix acts on the current tree.
      String fqn = PhpCodeInsightUtil.getImmediateFQN(reference);
      if (fqn == null) return;

      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(reference);
      if (scope == null) return;

      // The use keyword comes from the reference, so functions and constants get the matching kind
      // of import instead of a class import.
      PhpImportClassIntention.apply(project, scope, fqn, null, getFamilyName(), PhpBaseImportQuickFix.getKeyword(reference));
    }
  }

  @Override
  @NotNull
  public OptPane getOptionsPane() {
    // Each checkbox id names the option field it toggles, so renaming either field would unbind
    // its checkbox.
    return pane(
      checkbox("ENABLE_IN_FILE_SCOPE", PhpBundle.message("inspection.fully.qualified.name.usage.option.enable.file.scope")),
      checkbox("IGNORE_GLOBAL_NAMESPACE", PhpBundle.message("inspection.fully.qualified.name.usage.name.option.ignore.global.namespace"))
    );
  }

  @InspectionMessage
  private static String getProblem() {
    // One shared message for both problems from registerWarning, taken from PhpBundle.
    return PhpBundle.message("inspection.fully.qualified.name.usage");
  }
}
