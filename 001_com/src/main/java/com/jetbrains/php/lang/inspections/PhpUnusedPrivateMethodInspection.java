/*
 * Reports private methods that are not referenced from anywhere else in their class or its related
 * traits. Property hooks and nameless methods are skipped. Constructors and __clone are reported
 * only when their option is off and the class body contains no matching new or clone expression.
 * Any other private method is reported when hasRefs finds no reference within constructSearchScope
 * outside a method of the same name, so recursive self-calls do not count. Editor highlighting
 * gets a propagating removal fix, and batch runs get a plain statement removal.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class PhpUnusedPrivateMethodInspection extends PhpInspection {

  public static final PhpRemoveStatementQuickFix BATCH_FIX = new PhpRemoveStatementQuickFix("method", Method.INSTANCEOF);
  /**
   * Used only for on-the-fly highlighting; batch runs get BATCH_FIX instead.
   */
  private static final LocalQuickFix FIX_WITH_PROPAGATION = new PhpRemoveMethodWithPropagationQuickFix();
  /**
   * Caps recursion when following chains of traits that use other traits.
   */
  private static final int MAX_TRAIT_INVESTIGATION_DEPTH = 20;
  /**
   * Both options are public fields bound by name to the checkboxes in getOptionsPane. Both default
   * to true, so constructors and __clone are not reported unless the user clears them.
   */
  public boolean SKIP_CONSTRUCT_METHOD = true;
  public boolean SKIP_CLONE_METHOD = true;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(final Method method) {
        // Property hooks are Method elements too, but they are excluded here.
        if (method instanceof PhpPropertyHook) return;

        final PsiElement namePsiElement = method.getNameIdentifier();
        // An empty name identifier gives nothing meaningful to highlight.
        if (namePsiElement == null || namePsiElement.getTextLength() == 0) {
          return;
        }
        if (method.getAccess().isPrivate()) {
          CharSequence name = method.getNameCS();
          PhpClass clazz = method.getContainingClass();
          if (clazz == null) return;

          Method.MethodType methodType = method.getMethodType(false);
          if (methodType == Method.MethodType.CONSTRUCTOR) {
            // With the option off, a private constructor is reported only if no new-expression
            // naming this class appears inside the class itself.
            if (!SKIP_CONSTRUCT_METHOD && !isObjectCreationExist(clazz)) {
              registerProblem(namePsiElement);
            }
          }
          else if (PhpLangUtil.equalsMethodNames("__clone", name)) {
            // With the option off, __clone is reported only if no clone expression inside the
            // class has an operand typed as this class.
            if (!SKIP_CLONE_METHOD && !isObjectCloneExist(clazz)) {
              registerProblem(namePsiElement);
            }
          }
          else if (!hasRefs(method, method, clazz)) {
            registerProblem(namePsiElement);
          }
        }
      }

      private void registerProblem(@NotNull PsiElement namePsiElement) {
        // Interactive sessions get the propagating fix, and batch inspection gets the simple
        // removal.
        holder.registerProblem(namePsiElement, getDescriptionTemplate(), ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                               isOnTheFly ? FIX_WITH_PROPAGATION : BATCH_FIX);
      }
    };
  }

  /**
   * For a trait, the scope is the trait plus every class or trait that uses it, transitively. For
   * a class, it is the class body plus the bodies of its traits.
   */
  public static @NotNull SearchScope constructSearchScope(@NotNull PhpClass clazz) {
    if (clazz.isTrait()) {
      // Seeding the set with the trait itself puts it in the scope and stops recursion from
      // re-adding it.
      HashSet<PhpClass> allUsages = ContainerUtil.newHashSet(clazz);
      processTraitUsage(clazz, allUsages, 0);
      return new LocalSearchScope(allUsages.toArray(PsiElement.EMPTY_ARRAY));
    }

    return new LocalSearchScope(clazz).union(new LocalSearchScope(clazz.getTraits()));
  }

  private static void processTraitUsage(@NotNull PhpClass trait, @NotNull Collection<PhpClass> allUsages, int depth) {
    final Collection<PhpClass> classes = PhpIndex.getInstance(trait.getProject()).getTraitUsages(trait);
    for (PhpClass aClass : classes) {
      // Already-seen classes are skipped, which also breaks cycles. For example, trait A used by
      // trait B, which is used by class C, yields {A, B, C}, with C found at depth 1.
      if (!allUsages.contains(aClass)) {
        allUsages.add(aClass);
        // Only a trait can itself be used by other classes, so only traits are recursed into, up
        // to the depth cap.
        if (depth < MAX_TRAIT_INVESTIGATION_DEPTH && aClass.isTrait()) {
          processTraitUsage(aClass, allUsages, depth + 1);
        }
      }
    }
  }

  public static boolean hasRefs(
    @NotNull PhpClassMember usageMethod, @NotNull Method methodToFindReferencesOutside, @NotNull PhpClass usageClass
  ) {
    final SearchScope searchScope = constructSearchScope(usageClass);
    return PhpPsiUtil.hasReferencesInSearchScope(searchScope,
                                                 usageMethod,
                                                 getReferencesOutsideMethodProcessor(methodToFindReferencesOutside));
  }

  /**
   * A PHP reference counts unless its nearest enclosing method, searched no further out than the
   * class, has the same name as the given method. References in class-level code find no method
   * and count. References that are not PHP references always count.
   */
  public static @NotNull CommonProcessors.FindProcessor<PsiReference> getReferencesOutsideMethodProcessor(@NotNull Method method) {
    return new CommonProcessors.FindProcessor<>() {
      @Override
      protected boolean accept(PsiReference reference) {
        if (reference instanceof PhpReference) {
          Method outerMethod = PhpPsiUtil.getParentByCondition((PsiElement)reference, Method.INSTANCEOF, PhpClass.INSTANCEOF);
          return (outerMethod == null || !PhpLangUtil.equalsMethodNames(outerMethod.getNameCS(), method.getName()));
        }
        return true;
      }
    };
  }

  /**
   * Walks only this class's own tree and compares each new-expression's class FQN with the class
   * FQN.
   */
  private static boolean isObjectCreationExist(@NotNull PhpClass clazz) {
    final String fqn = clazz.getFQN();
    PhpReferenceSearchVisitor refSearchVisitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpNewExpression(NewExpression newExpression) {
        final ClassReference classReference = newExpression.getClassReference();
        if (classReference != null && PhpLangUtil.equalsClassNames(fqn, classReference.getFQN())) {
          foundRef.set(true);
        }
        // Calls super so the base visitor's handling of the node still runs after the check.
        super.visitPhpNewExpression(newExpression);
      }
    };

    clazz.accept(refSearchVisitor);

    return refSearchVisitor.isReferenceFound();
  }

  private static boolean isObjectCloneExist(@NotNull PhpClass clazz) {
    final String fqn = clazz.getFQN();
    PhpReferenceSearchVisitor refSearchVisitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        final ASTNode n = expr.getNode();
        // UnaryExpression covers several operators, so only nodes of the clone-expression type are
        // examined.
        if (n != null && n.getElementType() == PhpElementTypes.CLONE_EXPRESSION) {
          final PhpPsiElement operand = expr.getValue();
          if (operand instanceof PhpTypedElement) {
            final PhpType phpType = ((PhpTypedElement)operand).getType();
            for (String type : phpType.getTypes()) {
              // Each type string has the polymorphic-class signature removed before it is compared
              // with the class FQN.
              if (PhpLangUtil.equalsClassNames(PhpTypeSignatureKey.POLYMORPHIC_CLASS.unsign(type), fqn)) {
                foundRef.set(true);
              }
            }
          }
        }
        super.visitPhpUnaryExpression(expr);
      }
    };

    clazz.accept(refSearchVisitor);

    return refSearchVisitor.isReferenceFound();
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // Checkbox ids must match the option field names exactly for the settings to bind.
    return OptPane.pane(
      OptPane.checkbox("SKIP_CONSTRUCT_METHOD", PhpBundle.message("inspection.unused.private.method.option.ignore.constructor")),
      OptPane.checkbox("SKIP_CLONE_METHOD", PhpBundle.message("inspection.unused.private.method.option.ignore.clone"))
    );
  }

  private static @InspectionMessage String getDescriptionTemplate() {
    return PhpBundle.message("inspection.unused.private.method.problem.batch");
  }
}
