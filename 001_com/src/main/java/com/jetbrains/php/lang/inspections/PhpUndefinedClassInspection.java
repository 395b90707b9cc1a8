/*
 * Reports class references that resolved to nothing, with skips: PHPDoc types that are taint
 * markers, float array shapes or have another reference that resolves, and class references whose
 * class a class_exists check shows can be defined and cannot be undefined. Each report gets fixes
 * built from the reference: switch to PHP 8.0 for a mixed type declaration, import a class, or
 * create one. findNearestInstruction and the reaching-definitions helpers are public, and the
 * class constant inspection uses findNearestInstruction.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportClassQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpUndefinedClassInspection extends PhpUndefinedClassInspectionBase {
  public static final PhpReachingDefinitionsDFAnalyzer DF_ANALYZER =
    new PhpFqnSimpleFunctionDefinedDfaAnalyzer("class_exists");

  /**
   * Matched against the exact doc type text, case-sensitively, through Set.contains.
   */
  private static final Set<String> TAINT_TYPES = Set.of(
    "input", "callable", "unserialize", "include", "eval", "ldap", "sql", "html", "has_quotes", "shell",
    "ssrf", "file", "cookie", "header", "user_secret", "system_secret");

  @Override
  protected void checkClassResolveResult(PhpReference reference,
                                         String fqn,
                                         PsiElement anchor,
                                         ResolveResult[] results,
                                         @NotNull ProblemsHolder holder,
                                         boolean isOnTheFly) {
    // Any non-empty result means the class resolved, so nothing is reported.
    if (results.length == 0) {
      // Skip doc types that are taint markers, float array shapes or resolvable through another reference
      if (reference instanceof PhpDocType &&
          (isTaintType(reference) ||
           isFloatArrayShapeType(reference) ||
           ContainerUtil.exists(reference.getReferences(), r -> hasResolvedTarget(r)))
      ) return;

      // Skip classes known to exist through a class_exists check
      if (reference instanceof ClassReference && classReferenceIsDfaDefined((ClassReference)reference)) return;

      holder.registerProblem(anchor, PhpBundle.message("inspection.php.undefined.class.description2"), getUndefinedClassFixes(anchor, reference, isOnTheFly));
    }
  }

  private static boolean isTaintType(final PsiElement element) {
    if (!(element instanceof PhpDocType)) return false;
    final String fqn = element.getText();
    return TAINT_TYPES.contains(fqn);
  }

  private static boolean isFloatArrayShapeType(final PsiElement element) {
    if (!(element instanceof PhpDocType)) return false;
    final String fqn = element.getText();
    return PhpDocTypeImpl.isFloatArrayShapeType(fqn);
  }

  /**
   * Returns true only when the analysis set canBeDefined and left canBeUndefined false. With no
   * instruction or no FQN, both stay false and the result is false.
   */
  public static boolean classReferenceIsDfaDefined(@NotNull ClassReference reference) {
    final Ref<Boolean> canBeUndefined = Ref.create(false);
    final Ref<Boolean> canBeDefined = Ref.create(false);
    processDfaReachability(reference, canBeDefined, canBeUndefined);
    return canBeDefined.get() && !canBeUndefined.get();
  }

  private static boolean hasResolvedTarget(final PsiReference r) {
    // A poly-variant reference counts if it has any variant; any other reference counts if resolve
    // returns non-null.
    return r instanceof PsiPolyVariantReference ? ((PsiPolyVariantReference) r).multiResolve(false).length > 0 : r.resolve() != null;
  }

  public static void processDfaReachability(ClassReference reference, Ref<Boolean> canBeDefined, Ref<Boolean> canBeUndefined) {
    PhpInstruction instruction = findNearestInstruction(reference);
    // The class FQN itself is the DFA key, unlike the "fqn::name" key used for constants.
    String name = reference.getFQN();

    if (instruction == null || name == null) {
      return;
    }

    PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, DF_ANALYZER);
  }

  /**
   * The scope holder is taken once from the original anchor. The loop then climbs parents until
   * the control flow maps one to an instruction, returning null if it reaches the root without a
   * match.
   */
  public static PhpInstruction findNearestInstruction(PsiElement anchor) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(anchor);
    if (scopeHolder == null) return null;

    PhpControlFlow flow = scopeHolder.getControlFlow();
    while (anchor != null) {
      PhpInstruction instruction = flow.getInstruction(anchor, PhpInstruction.class);
      if (instruction != null) {
        return instruction;
      }
      anchor = anchor.getParent();
    }
    return null;
  }

  private static LocalQuickFix @NotNull [] getUndefinedClassFixes(final PsiElement anchor, final @NotNull PhpReference reference, boolean isOnTheFly) {
    final List<LocalQuickFix> fixes = new SmartList<>();
    // mixed became a type declaration in PHP 8.0, so an unresolved mixed in a type declaration
    // suggests switching the language level.
    if (isMixedTypeDeclaration(reference)) {
      fixes.add(PhpSwitchLanguageLevelQuickFix.getInstance(PhpLanguageLevel.PHP800));
    }
    final Collection<PhpClass> candidates = PhpImportClassQuickFix.INSTANCE.getCandidates(reference.getProject(), reference);
    // In batch mode, import is only offered when exactly one candidate exists, so there is no
    // choice to make.
    if (!candidates.isEmpty() &&
        (isOnTheFly || candidates.size() == 1) &&
        PhpImportClassQuickFix.INSTANCE.isApplicable(anchor)) {
      fixes.add(PhpImportClassQuickFix.INSTANCE);
    }
    // Class creation is only offered on the fly. It is skipped for a trait reference when traits
    // are unsupported, and demoted to low priority when import candidates exist.
    if (isOnTheFly && (!PhpCreateClassQuickFix.isClassReferenceToTrait(reference) ||
                       PhpLanguageFeature.TRAITS.isSupported(reference.getProject()))) {
      fixes.add(candidates.isEmpty() ? PhpCreateClassQuickFix.INSTANCE : PhpCreateClassQuickFix.LOW_PRIORITY_INSTANCE);
    }

    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  private static boolean isMixedTypeDeclaration(@NotNull PhpReference reference) {
    if (!(reference.getParent() instanceof PhpTypeDeclaration)) {
      return false;
    }

    // The text is converted to FQN form and compared case-insensitively, so "mixed", "Mixed" and
    // "\mixed" all match.
    return "\\mixed".equalsIgnoreCase(PhpLangUtil.toFQN(reference.getText()));
  }
}
