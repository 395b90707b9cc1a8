/*
 * Gives unary minus and plus, and infix write expressions, a numeric type. When the operand type
 * is already resolved, the result is worked out at once: minus and plus reduce the operand to int,
 * float or an int range, and infix writes keep the operand type while adding int where the operand
 * may be a string or has no type. When the operand is unresolved, getType returns KEY-signed
 * signatures. complete later reads the signature's last character to choose the same rule and
 * applies it to the globalized operand type.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.Range;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Types unary plus/minus and increment/decrement expressions; unresolved operands are deferred as
 * signatures ending in '*', '-' or '+' and finished in complete.
 */
public final class PhpUnaryInfixPostfixTP implements PhpTypeProvider4 {
  /**
   * This key is written into every deferred signature; complete reads the operation from the final
   * character, which is one of the three codes below.
   */
  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('∆');
  private static final char MULTIPLICATION_CODE = '*';
  private static final char ADDITION_CODE = '+';
  private static final char NEGATION_CODE = '-';

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(final PsiElement element) {
    if (element instanceof UnaryExpression) {
      // Only minus and plus are handled here; any other unary expression falls to the infix-write
      // check below.
      if (PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS, PhpTokenTypes.opPLUS)) {
        final String text = PhpPsiUtil.getLiteralText(element);
        // A literal such as -5 that is a valid int range bound gets the single-value int range
        // with both bounds -5.
        if (PhpDocTagParser.isIntRangeBound(text)) {
          return PhpType.createParametrized("\\int", new String[]{text, text});
        }

        final PhpType valueType = PhpType.from(((UnaryExpression)element).getValue());
        // An operand with no known type still gives a numeric result, float|int.
        if (valueType.isEmpty()) return PhpType.FLOAT_INT;

        if (!valueType.hasUnresolved()) {
          // For example, an operand of int<2,5> under minus becomes int<-5,-2>, and a string
          // operand becomes plain int.
          final PhpType updatedType = getTypeFromInfixIntMultiplication(valueType);
          if (PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS)) {
            return updatedType.map(PhpUnaryInfixPostfixTP::invertIntRange);
          }

          return updatedType;
        }

        // Signature is the operand's signature plus '*' (or '-' for minus), resolved later by the
        // multiplication rule.
        final char code = PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS)
                          ? NEGATION_CODE : MULTIPLICATION_CODE;
        return valueType.map(s -> KEY.sign(s + code));
      }

      if (PhpPsiUtil.isOfType(element, PhpElementTypes.INFIX_WRITE_EXPRESSION)) {
        // Infix write expressions are typed by the static getType below.
        return getType((UnaryExpression)element);
      }
    }

    return null;
  }

  /**
   * Negates both bounds of an int range and puts them back in order, so 2..5 becomes -5..-2; types
   * that are not int ranges pass through unchanged. Negating Integer.MIN_VALUE overflows back to
   * itself in int arithmetic, so a range with that lower bound widens to plain \int.
   */
  private static @NotNull String invertIntRange(String type) {
    final Range<Integer> bounds = PhpType.getIntRangeBounds(type);
    if (bounds == null) return type;

    if (bounds.getFrom() == Integer.MIN_VALUE) return "\\int";


    return PhpType.createParametrizedType("\\int",
                                          new String[]{String.valueOf(
                                                     Math.min(-bounds.getFrom(), -bounds.getTo())),
                                                 String.valueOf(Math.max(-bounds.getFrom(), -bounds.getTo()))});
  }

  /**
   * A null operand type contributes int, resolved types are kept, and other unresolved types are
   * deferred as '+' signatures, except those with the prefix checked below, which are dropped. The
   * method returns null when the operand is not a typed element.
   */
  public static @Nullable PhpType getType(final @NotNull UnaryExpression element) {
    final PhpPsiElement value = element.getValue();
    if (value instanceof PhpTypedElement) {
      final PhpType res = new PhpType();
      final PhpType phpType = ((PhpTypedElement)value).getType();
      for (String type : phpType.getTypes()) {
        if (PhpType.isNull(type)) {
          res.add(PhpType.INT);
        }
        else if (!PhpType.isUnresolved(type)) {
          res.add(type);
        }
        else if (!type.startsWith("#\u03c0")) {
          res.add(KEY.sign(type + ADDITION_CODE));
        }
      }

      return createInfixType(res);
    }
    return null;
  }

  private static @NotNull PhpType createInfixType(final @NotNull PhpType type) {
    // An empty type, or one that may be a string, also gets int added, so \string becomes
    // \string|\int; any other type is returned unchanged.
    return type.isEmpty() || PhpType.intersects(type, PhpType.STRING) ? PhpType.or(type, PhpType.INT) : type;
  }

  @Override
  public @Nullable PhpType complete(final String expression, final Project project) {
    // Cutting off the first two characters and the final operation code leaves the operand
    // signature. That signature is then resolved and stripped of unknown parts.
    String ref = expression.substring(2, expression.length() - 1);
    final PhpType valueType = new PhpType().add(ref).global(project).filterUnknown();
    final char code = expression.charAt(expression.length() - 1);
    if (code == ADDITION_CODE) {
      return getTypeFromInfixAddition(valueType);
    }
    else if (code == MULTIPLICATION_CODE || code == NEGATION_CODE) {
      PhpType type = getTypeFromInfixIntMultiplication(valueType);

      // An empty result becomes float|int unless PhpIndexImpl says the incomplete operand
      // signature may be omitted.
      if (type.isEmpty() && !PhpIndexImpl.incompleteSignatureCanBeOmitted(ref)) {
        return PhpType.FLOAT_INT;
      }
      return code == NEGATION_CODE ? type.map(PhpUnaryInfixPostfixTP::invertIntRange) : type;
    }

    return null;
  }

  /**
   * Maps each operand type, with its parametrised parts, to an arithmetic result: \float stays,
   * \mixed gives float|int, any \int (ranges included) stays, and anything else becomes \int.
   */
  private static PhpType getTypeFromInfixIntMultiplication(final PhpType valueType) {
    final PhpType r = new PhpType();
    for (String type : valueType.getTypesWithParametrisedParts()) {
      if ("\\float".equals(type)) {
        r.add(type);
      }
      else if ("\\mixed".equals(type)) {
        r.add(PhpType.FLOAT_INT);
      }
      else {
        if ("\\int".equals(PhpType.removeParametrisedType(type))) {
          r.add(type);
        }
        else {
          r.add(PhpType.INT);
        }
      }
    }
    return r;
  }

  @Override
  public boolean emptyResultIsComplete() {
    return true;
  }

  private static @NotNull PhpType getTypeFromInfixAddition(final PhpType valueType) {
    // A nullable operand loses null and gains int, so null|\int gives \int; otherwise
    // createInfixType decides the result.
    if (valueType.isNullable()) {
      return PhpType.or(valueType.filterNull(), PhpType.INT);
    }

    return PhpUnaryInfixPostfixTP.createInfixType(valueType);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              final Set<String> visited,
                                                              final int depth,
                                                              final Project project) {
    // This provider only produces types and resolves no signatures to elements.
    return null;
  }
}
