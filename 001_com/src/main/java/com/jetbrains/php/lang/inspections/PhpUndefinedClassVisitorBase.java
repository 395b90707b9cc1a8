/*
 * Checks PHP field references and drops any that should not be reported as undefined, then hands
 * the rest to one of two overridable hooks that are empty here. A reference survives only if its
 * name is fixed, its chain is not too deep, it has a class reference, it is not a light read,
 * every resolved field is dynamically initialized and data flow does not prove it defined. More
 * exits apply when myWarnOnMixed is false. Dynamic accesses whose type offers __get or __set go to
 * checkMagicMethodAccess, all others to checkDynamicDeclaration.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class PhpUndefinedClassVisitorBase extends PhpElementVisitor {
  /**
   * Reads from a receiver convertible to stdClass are skipped unless myWarnOnMixed is set.
   */
  private static final PhpType STD_CLASS = new PhpType().add("\\stdClass");
  /**
   * A known, non-mixed receiver type convertible to either of these classes produces no warning.
   */
  private static final PhpType ALLOWED_CLASSES = new PhpType().add("\\ArrayObject").add("\\SimpleXMLElement");

  protected final @NotNull ProblemsHolder myHolder;
  protected final boolean myIsOnTheFly;
  /**
   * When false, stdClass receivers, unresolved receiver types and the stringDefinedViaClassExists
   * case are all skipped without a report.
   */
  protected final boolean myWarnOnMixed;

  public PhpUndefinedClassVisitorBase(final @NotNull ProblemsHolder holder,
                                      final boolean isOnTheFly,
                                      boolean warnOnMixed) {
    myHolder = holder;
    myIsOnTheFly = isOnTheFly;
    myWarnOnMixed = warnOnMixed;
  }

  @Override
  public void visitPhpFieldReference(final FieldReference reference) {
    ASTNode nameNode = reference.getNameNode();
    // No name node, a dynamic name or a class constant reached through a variable leaves no fixed
    // field name to check.
    if (nameNode == null || isDynamicFieldReference(nameNode) || PhpPsiUtil.classConstantReferenceViaVariable(reference)) return;

    Project project = myHolder.getProject();
    PhpExpression classReference = reference.getClassReference();
    PsiElement psi = nameNode.getPsi();

    // Receivers whose member chain chainIsTooDeep reports as too deep are skipped before any type
    // is computed.
    if (MemberReferenceImpl.chainIsTooDeep(classReference)) return;

    // A reference with no class reference produces nothing.
    if (classReference != null) {
      PhpType type = classReference.getGlobalType();

      final PhpIndex index = PhpIndex.getInstance(project);

      //todo : until we've learned to filter $this by classes containing `method` do this ugly if { if { if
      // if we know nothing was assigned to this object make sure to suppress warns in a case of reading from it
      if (!myWarnOnMixed && STD_CLASS.isConvertibleFrom(type, index)) {
        return;
      }

      if (!type.isEmpty() && !PhpType.isSubType(PhpType.MIXED, type) && ALLOWED_CLASSES.isConvertibleFrom(type, index)) {
        return;
      }

      //todo : until we've learned to filter $this by classes containing methods suppress warns in a case when $this failed to resolve
      if (!myWarnOnMixed && PhpUndefinedMemberInspection.isUnresolvedType(project, classReference, type)) {
        return;
      }

      PhpAccessInstruction fieldInstruction =
        PhpControlFlowUtil.getAccessInstruction(reference, PhpAccessFieldByVariableInstruction.class);
      // A light read found by control flow analysis is not reported.
      if (fieldInstruction != null && fieldInstruction.getAccess().isLightRead()) {
        return;
      }

      // The resolved candidates are kept for probablyUndefined below; if the helper says they are
      // not all dynamically initialized, the check stops here.
      final Collection<PsiElement> resolvedElements = PhpUndefinedFieldInspection.resolve(reference);
      // not very nice to use this method beyond the scope of Class.field resolve
      if (!allFieldsDynamicallyInitialized(resolvedElements)) {
        return;
      }

      //todo : until we've learned to filter $this by classes containing methods suppress warns if we have an object to deal with but
      // can't tell whether something will be initialized
      if (!myWarnOnMixed && PhpUndefinedMethodInspection.stringDefinedViaClassExists(classReference, type)) {
        return;
      }

      // Both flags start false and are set by getReachability from data flow.
      Ref<Boolean> canBeDefined = new Ref<>(false);
      Ref<Boolean> canBeUndefined = new Ref<>(false);

      final PhpUndefinedMethodInspection.Reachability reachability =
        PhpUndefinedFieldInspection.getReachability(reference, canBeDefined, canBeUndefined);

      if (reachability == PhpUndefinedMethodInspection.Reachability.DEFINED) return;
      // True when data flow saw both a defining and a non-defining path, or when any resolved
      // element exists; any such element is dynamically initialized by this point.
      final boolean probablyUndefined = (canBeDefined.get() == Boolean.TRUE && canBeUndefined.get() == Boolean.TRUE) ||
                                        !resolvedElements.isEmpty();

      // Only DYNAMIC references consult magic methods: __set is looked up for writes and __get
      // otherwise, on the type itself or on a trait that has them in all usages.
      PhpAccessInstruction.Access access = PhpCodeInsightUtil.getAccess(reference);
      //magic methods check
      if (reference.getReferenceType() == PhpModifier.State.DYNAMIC && (PhpCodeInsightUtil.hasMagicMethod(
        type,
        index,
        access.isWrite() ? "__set" : "__get") ||
                                                                        PhpUndefinedFieldInspection.isTraitWithMagicMethodsInAllUsages(type,
                                                                                                           index,
                                                                                                           reference.isWriteAccess()
                                                                                                           ? "__set"
                                                                                                           : "__get"))) {
        // Once the magic-method hook runs, the dynamic-declaration hook is skipped.
        checkMagicMethodAccess(reference, project, psi);

        return;
      }

      // Passes the reachability and probablyUndefined results so an overriding subclass can decide
      // what to report.
      checkDynamicDeclaration(reference, project, psi, access, reachability, type, probablyUndefined);
    }
  }

  /**
   * Overridable hook; by default it defers to PhpUndefinedFieldInspection's rule.
   */
  protected boolean allFieldsDynamicallyInitialized(Collection<PsiElement> resolvedElements) {
    return PhpUndefinedFieldInspection.allFieldsDynamicallyInitialized(resolvedElements);
  }

  /**
   * Empty by default, so this base visitor reports nothing until a subclass overrides this hook or
   * checkMagicMethodAccess.
   */
  protected void checkDynamicDeclaration(FieldReference reference,
                                         Project project,
                                         PsiElement psi,
                                         PhpAccessInstruction.Access access,
                                         PhpUndefinedMethodInspection.Reachability reachability,
                                         PhpType classReferenceType,
                                         boolean probablyUndefined) {
  }

  protected void checkMagicMethodAccess(FieldReference reference, Project project, PsiElement psi) {
  }

  /**
   * Default quick fixes are the shared PhpUndefinedFieldInspection.FIXES array; subclasses can
   * supply others.
   */
  protected LocalQuickFix[] getFixes(final FieldReference reference) {
    return PhpUndefinedFieldInspection.FIXES;
  }

  /**
   * True for a variable-typed name node, except right after '::', where a plain variable is a
   * static property name; false for any other node type.
   */
  private static boolean isDynamicFieldReference(final @NotNull ASTNode nameNode) {
    if (PhpPsiUtil.isOfType(nameNode, PhpStubElementTypes.VARIABLE)) {
      PsiElement prevSibling = nameNode.getPsi().getPrevSibling();
      if (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
        // after '::' the name is dynamic only if it wraps another variable
        PsiElement child = PhpPsiUtil.getChildOfType(nameNode.getPsi(), PhpStubElementTypes.VARIABLE);
        return child != null;
      }
      return true;
    }
    return false;
  }
}
