/*
 * Reports `isset` calls in an `&&` chain that are made redundant by another `isset` on a deeper
 * access of the same base, as in `isset($a) && isset($a['b'])`, and offers a fix that rewrites the
 * chain. The visitor runs once per topmost `&&` expression. It builds a descriptor that splits the
 * direct `isset` arguments into largest-dimension and smaller-dimension ones, and reports each
 * smaller one. The quick fix keeps pointers to the largest arguments and rebuilds the whole
 * expression text from them plus the operands that are not `isset` calls.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.patterns.PhpPatterns;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIssetCanCheckNestedAccessDirectlyInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        if (expression.getOperationType() != PhpTokenTypes.opAND) return;
        // Since `&&` nests as binary expressions, checking only the topmost one keeps the same
        // chain from being reported again at each inner `&&` node.
        if (!PhpCombineMultipleIssetCallsIntoOneInspection.isTopmostLogicalAndExpression(expression)) return;

        PhpMultipleIssetCallsDescriptor descriptor = getMultipleIssetCallsDescriptor(expression);
        if (descriptor == null) return;
        List<PhpPsiElement> smallerDimensionIssetArguments = descriptor.mySmallerDimensionIssetArguments;
        if (smallerDimensionIssetArguments.isEmpty()) return;

        // The fix replaces the whole chain, dropping some operands and putting the `isset` calls
        // first. So any chain that could hold side effects is left alone.
        if (PhpSideEffectDetector.canContainSideEffect(expression)) return;

        // One fix instance is shared by every reported argument, because applying it once rewrites
        // the whole chain.
        LocalQuickFix fix = LocalQuickFix.from(new PhpDeleteRedundantIssetCallsQuickFix(expression, descriptor));
        smallerDimensionIssetArguments.forEach(psiElement ->
                                                 holder.registerProblem(
                                                   psiElement,
                                                   PhpBundle.message("inspection.php.isset.can.check.nested.access.directly"),
                                                   fix
                                                 )
        );
      }
    };
  }

  /**
   * Steps one level toward the base of an access. `$a['b']` yields `$a` and `$a->b` yields `$a`.
   * Any other element, such as a plain variable, yields null, which ends the walk.
   */
  @Nullable
  public static PhpPsiElement getValue(@NotNull PhpPsiElement nestedElementAccess) {
    if (nestedElementAccess instanceof ArrayAccessExpression) {
      return ((ArrayAccessExpression)nestedElementAccess).getValue();
    }
    else if (nestedElementAccess instanceof FieldReference) {
      return ((FieldReference)nestedElementAccess).getClassReference();
    }

    return null;
  }

  private static boolean isSubArgument(PhpPsiElement argument, PhpPsiElement subArgument) {
    // Walks from the argument itself down through its bases. For `$a['b']['c']` it visits
    // `$a['b']['c']`, `$a['b']` and `$a`. An equivalent argument therefore counts as a
    // sub-argument too.
    for (PhpPsiElement element = argument; element != null; element = getValue(element)) {
      if (PhpPsiUtil.areElementsEquivalent(element, subArgument)) return true;
    }

    return false;
  }

  private static boolean issetIsDirectExpressionOperand(PsiElement element) {
    // Only direct arguments of an `isset` whose parent is an `&&` expression qualify. An `isset`
    // nested inside `||` or negated is not part of the chain.
    if (!(element.getParent() instanceof PhpIsset isset)) return false;
    if (!(isset.getParent() instanceof BinaryExpression expression)) return false;
    return expression.getOperationType() == PhpTokenTypes.opAND;
  }

  // "Direct" here means that element is "first-level", for example, `isset($a['b'])['c']` is
  // non-direct array access
  private static @Nullable PhpMultipleIssetCallsDescriptor getMultipleIssetCallsDescriptor(BinaryExpression expression) {
    // Flattens the `&&` chain into its operands and keeps only the `isset` calls. These bound
    // which arguments are considered below.
    Collection<PsiElement> chainIssets =
      ContainerUtil.filter(PhpPatterns.unwrapOperation(expression, PhpTokenTypes.opAND), (e) -> e instanceof PhpIsset);
    List<PhpPsiElement> allIssetArguments = PsiTreeUtil.findChildrenOfAnyType(expression,
                                                                              ArrayAccessExpression.class,
                                                                              FieldReference.class,
                                                                              Variable.class)
      .stream()
      .filter(it -> issetIsDirectExpressionOperand(it) && chainIssets.contains(it.getParent()))
      .sorted((first, second) -> second.getText().length() - first.getText().length())
      .collect(Collectors.toList());

    List<PhpPsiElement> smallerDimensionIssetArguments = new ArrayList<>();
    List<PhpPsiElement> largestDimensionIssetArguments = new ArrayList<>();
    for (int i = 0; i < allIssetArguments.size(); i++) {
      PhpPsiElement argument = allIssetArguments.get(i);

      // An argument already found to be a base of a longer one is neither scanned nor kept as a
      // largest argument.
      if (smallerDimensionIssetArguments.contains(argument)) continue;
      for (int j = i + 1; j < allIssetArguments.size(); j++) {
        PhpPsiElement smallerDimensionArgument = allIssetArguments.get(j);
        if (isSubArgument(argument, smallerDimensionArgument)) {
          smallerDimensionIssetArguments.add(smallerDimensionArgument);
        }
      }

      // Any argument not covered by a longer one is kept, even one unrelated to the rest. For
      // `isset($a['b']) && isset($a) && isset($x)` the largest list is `$a['b']`, `$x` and the
      // smaller list is `$a`.
      largestDimensionIssetArguments.add(argument);
    }

    // Null means there is nothing to merge. The visitor also checks the smaller list itself.
    if (largestDimensionIssetArguments.isEmpty() || smallerDimensionIssetArguments.isEmpty()) return null;
    return new PhpMultipleIssetCallsDescriptor(largestDimensionIssetArguments, smallerDimensionIssetArguments);
  }

  private static class PhpMultipleIssetCallsDescriptor {
    private final List<PhpPsiElement> myLargestDimensionIssetArguments;
    private final List<PhpPsiElement> mySmallerDimensionIssetArguments;

    private PhpMultipleIssetCallsDescriptor(List<PhpPsiElement> largestDimensionIssetArguments,
                                            List<PhpPsiElement> smallerDimensionIssetArguments) {
      myLargestDimensionIssetArguments = largestDimensionIssetArguments;
      mySmallerDimensionIssetArguments = smallerDimensionIssetArguments;
    }
  }

  private static class PhpDeleteRedundantIssetCallsQuickFix extends PsiUpdateModCommandAction<BinaryExpression> {
    /**
     * Smart pointers let the arguments be found again when the fix runs later. Pointers whose
     * elements are gone resolve to null and are skipped in `invoke`.
     */
    private final List<SmartPsiElementPointer<PhpPsiElement>> myLargestDimensionIssetArguments;

    protected PhpDeleteRedundantIssetCallsQuickFix(@NotNull BinaryExpression element, PhpMultipleIssetCallsDescriptor descriptor) {
      super(element);
      myLargestDimensionIssetArguments = ContainerUtil.map(descriptor.myLargestDimensionIssetArguments,
                                                           (e) -> SmartPointerManager.createPointer(e));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.php.delete.redundant.isset.calls");
    }

    @Override
    protected void invoke(@NotNull ActionContext context,
                          @NotNull BinaryExpression expression,
                          @NotNull ModPsiUpdater updater) {
      // Every operand that is not an `isset` is kept as is. The `isset` calls are all regenerated
      // from the largest arguments.
      Collection<PsiElement> otherOperands =
        ContainerUtil.filter(PhpPatterns.unwrapOperation(expression, PhpTokenTypes.opAND),
                             (e) -> !(e instanceof PhpIsset));


      Collection<PhpPsiElement> dimensions =
        StreamEx.of(myLargestDimensionIssetArguments).map(SmartPsiElementPointer::getElement).nonNull().toList();

      // If the rebuilt text does not parse as an expression, the original is left unchanged.
      PhpExpression newExpression = construct(context.project(), dimensions, otherOperands);
      if (newExpression == null) return;

      expression.replace(newExpression);
    }
  }

  private static @Nullable PhpExpression construct(Project project, Collection<PhpPsiElement> issetArguments, Collection<PsiElement> otherOperands) {
      // Each largest argument gets its own `isset` call, so `isset($a['b'], $c)` becomes
      // `isset($a['b']) && isset($c)`. All `isset` calls come first, then the other operands in
      // the order given.
      String operandsString = StreamEx.of(issetArguments).map(o -> "isset(" + o.getText() + ")").append(StreamEx.of(otherOperands)
                                                                                                         .map(PsiElement::getText))
                                      .collect(Collectors.joining(" && "));

      return PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, operandsString);
  }
}
