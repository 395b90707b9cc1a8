/*
 * Decides whether a PHP PSI expression may stand as a field default, constant value, static value
 * or parameter default, depending on the project's PHP language level. Field defaults are checked
 * by a visitor with one handler per element kind, which descends only where a handler asks for it.
 * The other checks share checkStaticAllowedExpression, which walks the whole subtree and compares
 * each PHP element's type against a TokenSet picked by the caller. Both approaches keep the
 * verdict in a Ref<Boolean> that starts true and can only be switched to false. References to enum
 * cases through a field access are accepted by both approaches.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpLanguageLevelInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Methods are used for expression validation in different contexts.
 */
public final class PhpCodeValidationUtil {

  private PhpCodeValidationUtil() {}

  /**
   * The language level is read once here and captured by every handler below. Any handler that
   * sets the flag to false decides the result, because no handler sets it back to true.
   */
  public static boolean isAllowedAsFieldDefaultValue(final @NotNull PsiElement expression) {
    PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
    final Ref<Boolean> isAllowed = new Ref<>(true);

    expression.accept(new PhpElementVisitor() {
      // Constant and class constant references are accepted as they stand, without visiting their
      // children.
      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
      }

      // A plain literal has no PSI children and passes, while an interpolated string such as "a$b"
      // has children and fails.
      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        /**
         * string interpolation inside a field default value is disallowed
         */
        if (expression.getChildren().length != 0) {
          isAllowed.set(false);
        }
      }

      // Descends so that each key and value of the array is checked by the handlers here.
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        expression.acceptChildren(this);
      }

      // A number is accepted outright; any other expression is passed to the superclass handling.
      @Override
      public void visitPhpExpression(PhpExpression expression) {
        IElementType expressionType = expression.getNode().getElementType();
        if (!PhpElementTypes.NUMBER.equals(expressionType)) {
          super.visitPhpExpression(expression);
        }
      }

      // Any object creation is rejected, whatever its arguments are.
      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        isAllowed.set(false);
      }

      @Override
      public void visitPhpUnaryExpression(final UnaryExpression expr) {
        // With constant scalar expressions a unary expression is accepted when its operand is
        // accepted. Below that level only a plus or minus sign directly before a number is allowed,
        // for example -1 or +2.
        if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS)) {
          expr.acceptChildren(this);
          return;
        }

        // Reached only below the constant scalar expression level, so the sign must be followed
        // directly by a number literal.
        final PsiElement operation = expr.getOperation();
        if (operation != null) {
          IElementType operationType = operation.getNode().getElementType();
          if (PhpTokenTypes.opMINUS.equals(operationType) || PhpTokenTypes.opPLUS.equals(operationType)) {
            final PhpPsiElement firstPsiChild = expr.getFirstPsiChild();
            // For -$x or -FOO the first child is not a NUMBER, so control falls through to the
            // rejection below.
            if (firstPsiChild != null) {
              IElementType firstPsiChildType = firstPsiChild.getNode().getElementType();
              if (PhpElementTypes.NUMBER.equals(firstPsiChildType)) {
                return;
              }
            }
          }
        }
        isAllowed.set(false);
      }

      // Array structure nodes are always searched. With constant scalar expressions, index,
      // access, binary, unary, ternary and parenthesized nodes are also searched, so 1 + 2 is
      // checked as two accepted numbers. Without that feature it is rejected. Doc comments are
      // skipped, and any other element is rejected.
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        IElementType elementType = element.getNode().getElementType();
        if (PhpElementTypes.HASH_ARRAY_ELEMENT.equals(elementType)
            || PhpElementTypes.ARRAY_KEY.equals(elementType)
            || PhpElementTypes.ARRAY_VALUE.equals(elementType) ||
            (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS) &&
             (PhpElementTypes.ARRAY_INDEX.equals(elementType)
              || PhpElementTypes.ARRAY_ACCESS_EXPRESSION.equals(elementType)
              || PhpElementTypes.BINARY_EXPRESSIONS.contains(elementType)
              || PhpElementTypes.UNARY_EXPRESSIONS.contains(elementType)
              || PhpElementTypes.TERNARY_EXPRESSION == elementType
              || PhpElementTypes.PARENTHESIZED_EXPRESSION == elementType))
        ) {
          element.acceptChildren(this);
        }
        else if (!(element instanceof PhpDocComment)) {
          isAllowed.set(false);
        }
      }

      // An enum case value read such as Suit::Hearts->value is accepted without further checks.
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        if (!isEnumFieldReference(fieldReference)) {
          super.visitPhpFieldReference(fieldReference);
        }
      }
    });
    // Still true only if no handler rejected any visited element.
    return isAllowed.get();
  }

  /**
   * Checks expression according to language specification. Used to validate values provided for the constant.
   *
   * @param expression - expression to be checked
   * @return result of the check
   */
  public static boolean isAllowedAsConstantValue(final @NotNull PsiElement expression) {
    // A bare key => value pair is rejected even though HASH_ARRAY_ELEMENT is in
    // CONSTANT_SCALAR_EXPRESSIONS, so such pairs pass only when nested inside an array.
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT)) {
      return false;
    }

    PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();

    // Below the constant scalar expression level, only literals, references, new and infix
    // expressions are allowed.
    final TokenSet check = level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS) ? CONSTANT_SCALAR_EXPRESSIONS : CONSTANT_SCALARS_ONLY;
    return checkStaticAllowedExpression(expression, check);
  }

  /**
   * Check that element has static allowed value inside.
   *
   * @param expression - expression to be checked
   * @param allowed - set of allowed elements types
   * @return result of the check
   */
  public static boolean checkStaticAllowedExpression(final @NotNull PsiElement expression, final TokenSet allowed) {
    // The first element that breaks the rules sets the flag and ends the walk, so later elements
    // are not visited.
    final Ref<Boolean> isAllowed = new Ref<>(true);
    expression.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        IElementType type = element.getNode().getElementType();
        // Doc comments and tags, non-PHP elements such as leaf tokens, parameter lists, magic
        // constants and enum field references are exempt from the type check. Their children are
        // still walked.
        if (!(element instanceof PhpDocComment) && !(type instanceof PhpDocElementType) && element instanceof PhpPsiElement
            && !(element instanceof PhpDocTag) && !(element instanceof ParameterList) && !PhpLanguageLevelInspection.isMagicConstant((PhpPsiElement)element) &&
            !allowed.contains(type) && !isEnumFieldReference(element)) {
          isAllowed.set(false);
          stopWalking();
        }
        else if (element instanceof NewExpression) {
          // This check applies even when NEW_EXPRESSION is in the allowed set, because that set
          // only covers the node type.
          ClassReference classReference = ((NewExpression)element).getClassReference();
          if (classReference != null && !PhpPsiUtil.isOfType(classReference.getNameNode(), PhpTokenTypes.IDENTIFIER)) {
            // allowed case: new X() - where X - class in global namespace without namespace referenceName or keywords like self, parent, static.
            isAllowed.set(false);
            stopWalking();
          }
        }
        // Arguments of new and of attributes are checked recursively against the same set. Any
        // argument unpacking such as ...$args rejects the whole expression.
        if ((element instanceof NewExpression || element instanceof PhpAttribute) &&
            ContainerUtil.exists(((ParameterListOwner)element).getParameters(), parameter -> (PhpPsiUtil.isArgumentUnpacking(parameter) ||
                                                                                              !checkStaticAllowedExpression(parameter, allowed)))) {
          isAllowed.set(false);
          stopWalking();
        }
        // Continues into the children; once stopWalking has been called, the walk does not go on.
        super.visitElement(element);
      }
    });
    return isAllowed.get();
  }

  /**
   * TokenSet.orSet over a single set yields just those element types.
   */
  private final static TokenSet CONSTANT_SCALARS_ONLY = TokenSet.orSet(TokenSet.create(
    PhpElementTypes.NS_REFERENCE, PhpElementTypes.CONSTANT_REF, PhpElementTypes.CLASS_REFERENCE, PhpElementTypes.CLASS_CONSTANT_REFERENCE,
    PhpElementTypes.NEW_EXPRESSION, PhpElementTypes.NUMBER, PhpElementTypes.STRING, PhpElementTypes.HEREDOC,
    PhpElementTypes.INFIX_EXPRESSION));

  /**
   * Extends the scalar-only set with arrays, parentheses, ternaries and all binary expressions. It
   * is used for constants at the newer level and for every static value.
   */
  public final static TokenSet CONSTANT_SCALAR_EXPRESSIONS = TokenSet
    .orSet(TokenSet.create(PhpElementTypes.STATIC_SCALAR, PhpElementTypes.ARRAY_ACCESS_EXPRESSION, PhpElementTypes.ARRAY_INDEX,
                           PhpElementTypes.ARRAY_CREATION_EXPRESSION,
                           PhpElementTypes.HASH_ARRAY_ELEMENT, PhpElementTypes.ARRAY_KEY, PhpElementTypes.ARRAY_VALUE,
                           PhpElementTypes.PARENTHESIZED_EXPRESSION, PhpElementTypes.TERNARY_EXPRESSION),
           CONSTANT_SCALARS_ONLY, PhpElementTypes.BINARY_EXPRESSIONS);

  /**
   * Adds function calls, argument lists and variables. This set is only reached after
   * isExtractableExpression has accepted the expression.
   */
  final static TokenSet PARAMETER_EXPRESSIONS =
    TokenSet.orSet(CONSTANT_SCALAR_EXPRESSIONS,
                   TokenSet.create(PhpElementTypes.FUNCTION_CALL, PhpElementTypes.PARAMETER_LIST, PhpStubElementTypes.VARIABLE));

  /**
   * Returns true only for a class constant reference whose qualifier is a ClassReference and whose
   * strict resolve finds at least one enum case, such as Suit::Hearts. A null reference fails the
   * instanceof test and gives false.
   */
  private static boolean isEnumReference(@Nullable PhpExpression reference) {
    if (reference instanceof ClassConstantReference) {
      PhpExpression classReference = ((ClassConstantReference)reference).getClassReference();
      if (classReference instanceof ClassReference) {
        return !((ClassConstantReference)reference).multiResolveStrict(PhpEnumCase.class).isEmpty();
      }
    }
    return false;
  }

  /**
   * Matches a dynamic field access whose class part is an enum case reference, such as
   * Suit::Hearts->value.
   */
  public static boolean isEnumFieldReference(final @NotNull PsiElement element) {
    return element instanceof FieldReference && ((FieldReference)element).getReferenceType().isDynamic()
           && isEnumReference(((FieldReference)element).getClassReference());
  }

  /**
   * Checks expression according to language specification. Used to validate values assigned to the static
   * fields or function parameters.
   *
   * @param expression - expression to be checked
   * @return result of the check
   */
  public static boolean isAllowedAsStaticValue(final @NotNull PsiElement expression) {
    // Unlike constant values, this check uses the full expression set whatever the language level
    // is.
    return checkStaticAllowedExpression(expression, CONSTANT_SCALAR_EXPRESSIONS);
  }

  /**
   * @see com.jetbrains.php.refactoring.PhpRefactoringUtil#isExtractableExpression
   */
  public static boolean isAllowedAsParameterValue(final @NotNull PsiElement expression) {
    // Anything that is not a PhpExpression, or that the refactoring check does not consider
    // extractable, is rejected without walking.
    if (expression instanceof PhpExpression && PhpRefactoringUtil.isExtractableExpression((PhpExpression)expression)) {
      return checkStaticAllowedExpression(expression, PARAMETER_EXPRESSIONS);
    }

    return false;
  }
}
