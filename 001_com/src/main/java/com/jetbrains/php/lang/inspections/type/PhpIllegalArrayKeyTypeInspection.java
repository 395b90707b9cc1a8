/*
 * Reports array keys and indexes whose resolved type PHP cannot use as an array offset. The
 * visitor picks out key and index nodes and passes their first child expression to analyzeElement.
 * That method computes the key type with unknown parts dropped and asks isValidArrayKeyType
 * whether the key passes. A key passes when its type is ambiguous, when an offset method resolved
 * from the enclosing array access accepts it through its first parameter, or when it intersects
 * PRIMITIVE_TYPE_SET. The public overload runs the same check for one typed element without
 * registering anything.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIllegalArrayKeyTypeInspection extends PhpInspection {
  /**
   * Key types accepted when no offset method decides. A key passes if its type intersects this set
   * at all, so a union such as Foo|string is accepted while a plain Foo is reported.
   */
  private static final PhpType PRIMITIVE_TYPE_SET = new PhpType()
    .add(PhpType.STRING)
    .add(PhpType.CLASS_STRING)
    .add(PhpType.FLOAT_INT)
    .add(PhpType.MIXED)
    .add(PhpType.NULL)
    .add(PhpType.BOOLEAN)
    .add(PhpType.NUMBER)
    .add(PhpType.TRUE)
    .add(PhpType.FALSE);

  @Override
  public @NotNull
  PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        IElementType elementType = element.getNode().getElementType();
        // Only the first PSI child is checked, and analyzeElement skips it unless it is a typed
        // element.
        if (elementType == PhpElementTypes.ARRAY_KEY || elementType == PhpElementTypes.ARRAY_INDEX) {
          analyzeElement(element.getFirstPsiChild(), holder);
        }
      }
    };
  }

  private static void analyzeElement(@Nullable PhpPsiElement firstPsiChild, ProblemsHolder holder) {
    if (firstPsiChild instanceof PhpTypedElement) {
      PhpType keyType = getKeyType((PhpTypedElement)firstPsiChild);
      if (!isValidArrayKeyType(firstPsiChild, keyType)) {
        // On-the-fly highlighting adds the rendered key type to the message, while batch runs
        // report only the short error text.
        holder.registerProblem(firstPsiChild,
                               holder.isOnTheFly()
                               ? PhpBundle.message("inspection.php.illegal.array.key.type.description", getError(),
                                                   keyType.toStringRelativized("\\"))
                               : getError());
      }
    }
  }

  public static boolean isValidArrayKeyType(@NotNull PhpTypedElement arrayKey) {
    return isValidArrayKeyType(arrayKey, getKeyType(arrayKey));
  }

  private static boolean isValidArrayKeyType(PsiElement arrayKey, PhpType keyType) {
    // The signature check is given the key expression's parent, which is the key or index node
    // itself. The callee then searches for the array reference among that node's siblings.
    return keyType.isAmbiguous() || isResolvedSignatureAcceptsKeyType(arrayKey.getParent(), keyType);
  }

  private static @NotNull PhpType getKeyType(PhpTypedElement arrayKey) {
    return arrayKey.getGlobalType().filterUnknown();
  }

  private static boolean isResolvedSignatureAcceptsKeyType(@NotNull PsiElement arrayKey, PhpType keyType) {
    PhpReference arrayReference =
      (PhpReference)PhpPsiUtil.getChildByCondition(arrayKey.getParent(), PhpReference.INSTANCEOF);
    if (arrayReference != null) {
      Project project = arrayKey.getProject();

      // An overloaded offset method (e.g. ArrayAccess::offsetGet) decides which key types it accepts
      ArrayAccessExpression arrayAccess = PhpPsiUtil.getParentOfClass(arrayKey, true, ArrayAccessExpression.class);
      PsiReference ref = arrayAccess != null ? ArrayUtil.getFirstElement(arrayAccess.getReferences()) : null;

      if (ref != null) {
        // The first parameter is consulted only when the array access's first reference resolves
        // to a Method. Any other outcome falls through to the primitive-set rule.
        Method arrayOffsetMethod = ObjectUtils.tryCast(ref.resolve(), Method.class);
        if (arrayOffsetMethod != null) {
          Parameter parameter = arrayOffsetMethod.getParameter(0);
          if (parameter != null) {
            PhpType referenceType = arrayReference.getType();
            // An operand whose type is empty or may be mixed accepts any key.
            if (referenceType.isEmpty() ||
                PhpType.intersectsGlobal(project, PhpType.MIXED, referenceType)) {
              return true;
            }
            // Only an operand that cannot be an array is judged solely by whether the offset
            // parameter's type converts from the key type. An operand that may be an array falls
            // through to the primitive-set rule.
            if (!PhpType.intersectsGlobal(project, PhpType.ARRAY, referenceType)) {
              return parameter.getGlobalType().isConvertibleFrom(keyType, PhpIndex.getInstance(project));
            }
          }
        }
      }
    }
    // Also reached when no reference, array access, method or parameter is found.
    return PhpType.intersects(keyType, PRIMITIVE_TYPE_SET);
  }

  @Override
  protected @Nullable ProblemHighlightType getPhp8CustomSeverity() {
    // The base inspection's PHP 8 severity hook is overridden so the problem is highlighted as an
    // error.
    return ProblemHighlightType.ERROR;
  }

  private static @InspectionMessage String getError() {
    return PhpBundle.message("inspection.illegal.array.key.type.problem");
  }
}
