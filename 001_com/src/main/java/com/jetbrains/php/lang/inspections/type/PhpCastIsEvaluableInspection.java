/*
 * Reports casts whose operand is a scalar literal: true or false, a decimal integer, a float, a
 * string, or a number with a leading + or -. It offers to replace the whole cast with the value
 * the cast produces. The visitor maps each unary expression's operator token to a cast type and
 * asks getReplacementText for the result text; a null result means nothing is reported. Util picks
 * a conversion table by the literal's own type and looks up the cast type in it, so a pair missing
 * from every table is never reported. The quick fix keeps the computed text and parses it back
 * into an expression when applied.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.psi.resolve.types.PhpType.BOOLEAN;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.FLOAT;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.INT;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.STRING;

/**
 * <p>Inspection that suggests to evaluate explicit type conversions with scalar literals.</p>
 * <p>Supported literals:</p>
 * <ul>
 *   <li>{@code true}</li>
 *   <li>{@code false}</li>
 *   <li>Decimal integers</li>
 *   <li>Floats</li>
 *   <li>Strings</li>
 *   <li>Both decimal integers and floats which has unary operation</li>
 * </ul>
 */
public final class PhpCastIsEvaluableInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        final PhpPsiElement value = expr.getValue();
        final PsiElement operation = expr.getOperation();
        // A unary expression without an operand or an operator token is incomplete and cannot be
        // evaluated.
        if (value == null || operation == null) {
          return;
        }
        final IElementType opType = PsiUtilCore.getElementType(operation);
        // No cast check is made here: an operator whose type is not a key in one of Util's tables
        // makes getCastResultText return null, so nothing is reported.
        final PhpType castType = PhpTypeAnalyserVisitor.getCastOperationType(opType);
        final String replacementText = getReplacementText(value, castType);
        if (replacementText == null) {
          return;
        }
        // The problem goes on the operator's parent, the whole cast expression, which is the
        // element applyFix later treats as a UnaryExpression.
        holder.registerProblem(operation.getParent(),
                               PhpBundle.message("inspection.message.cast.evaluable", replacementText),
                               new PhpEvaluateCastQuickFix(replacementText));
      }

      // Returns the literal text the cast evaluates to, or null when the operand is not a
      // supported literal or the cast changes nothing.
      private static @Nullable String getReplacementText(@NotNull PsiElement value, @NotNull PhpType castType) {
        // Parentheses are stripped, so (int)(1.5) is handled like (int)1.5.
        value = PhpPsiUtil.unparenthesize(value);
        final var maybeCompositeNumber = ObjectUtils.tryCast(value, UnaryExpression.class);
        // A signed number such as -1.5 is itself a unary expression, so its inner operand 1.5 is
        // the one checked for being a scalar.
        final PsiElement actualValue = maybeCompositeNumber == null ? value : maybeCompositeNumber.getValue();
        if (!PhpLangUtil.isScalar(actualValue)) {
          return null;
        }
        // The type is taken from the whole operand, sign included, so -1.5 is still typed as
        // float.
        final PhpType valueType = new PhpType().add(value).global(value.getProject());
        if (valueType.equals(castType)) {
          // A cast to the value's own type is redundant, there is nothing to evaluate
          return null;
        }
        // Only + or - in front of an int or float is accepted; with another operator in front of
        // the literal, such as ~5, nothing is reported.
        if (maybeCompositeNumber != null) {
          final boolean literalIsNumber = Set.of(INT, FLOAT).contains(valueType);
          final boolean operationIsSupported = PhpPsiUtil.isOfType(
            maybeCompositeNumber.getOperation(), PhpTokenTypes.opMINUS, PhpTokenTypes.opPLUS
          );
          if (!literalIsNumber || !operationIsSupported) {
            return null;
          }
        }

        // A value that is not a PhpExpression yields null.
        return ObjectUtils.doIfCast(value, PhpExpression.class, expression -> Util.getCastResultText(expression, valueType, castType));
      }
    };
  }


  /**
   * Quick Fix that turns explicit type conversion to resulting value.
   */
  private static class PhpEvaluateCastQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * Computed once, when the problem is registered, and inserted without being computed again.
     */
    private final String myReplacementText;


    PhpEvaluateCastQuickFix(@NotNull String replacementText) {
      myReplacementText = replacementText;
    }


    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.evaluate.cast", myReplacementText);
    }


    @Override
    public @NotNull String getName() {
      return PhpBundle.message("intention.name.evaluate.cast");
    }


    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the cast expression the problem was registered on.
      final var replaceable = (UnaryExpression)element;
      // The text is parsed as PHP; if no expression comes out of it, the code stays unchanged.
      final var replacement = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, myReplacementText);
      if (replacement != null) {
        replaceable.replace(replacement);
      }
    }
  }


  /**
   * Converters grouped by the literal's type; each table maps a cast type to a function that
   * builds the result text, or returns null when it cannot.
   */
  private static final class Util {
    /**
     * Used only for decimal integers, including signed ones; a table lookup that finds no cast
     * type gives null.
     */
    private static final Map<PhpType, Function<PhpExpression, @Nullable String>> INT_TRANSITIONS = Map.of(
      BOOLEAN, Util::getBooleanTextFromNumber,
      STRING, Util::getStringTextFromInt,
      FLOAT, Util::getFloatTextFromInt
    );
    private static final Map<PhpType, Function<PhpExpression, @Nullable String>> FLOAT_TRANSITIONS = Map.of(
      INT, Util::getIntTextFromFloat,
      BOOLEAN, Util::getBooleanTextFromNumber
    );
    /**
     * true and false are constant references, so these converters take ConstantReference.
     */
    private static final Map<PhpType, Function<ConstantReference, @Nullable String>> BOOLEAN_TRANSITIONS = Map.of(
      INT, Util::getIntTextFromBoolean,
      STRING, Util::getStringTextFromBoolean,
      FLOAT, Util::getFloatTextFromBoolean
    );
    private static final Map<PhpType, Function<StringLiteralExpression, @Nullable String>> STRING_TRANSITIONS = Map.of(
      INT, Util::getIntTextFromString,
      BOOLEAN, Util::getBooleanTextFromString
    );


    /**
     * The boolean branch tests the literal itself rather than valueType; any other literal type,
     * or a cast type with no entry in the chosen table, yields null.
     */
    public static @Nullable String getCastResultText(
      @NotNull PhpExpression literal, @NotNull PhpType valueType, @NotNull PhpType castType
    ) {
      // Integers in other notations, such as 0x1F, fail the decimal check and are not evaluated.
      if (valueType.equals(INT)) {
        if (!intLiteralIsSupported(literal)) {
          return null;
        }
        return ObjectUtils.doIfNotNull(INT_TRANSITIONS.get(castType), transition -> transition.apply(literal));
      }
      else if (valueType.equals(FLOAT)) {
        return ObjectUtils.doIfNotNull(FLOAT_TRANSITIONS.get(castType), transition -> transition.apply(literal));
      }
      else if (valueType.equals(STRING)) {
        // A string-typed literal that passed the scalar check is treated as a
        // StringLiteralExpression so its contents can be read.
        return ObjectUtils.doIfNotNull(STRING_TRANSITIONS.get(castType), transition -> transition.apply((StringLiteralExpression)literal));
      }
      else if (PhpLangUtil.isTrue(literal) || PhpLangUtil.isFalse(literal)) {
        return ObjectUtils.doIfNotNull(BOOLEAN_TRANSITIONS.get(castType), transition -> transition.apply((ConstantReference)literal));
      }
      else {
        return null;
      }
    }

    private static boolean intLiteralIsSupported(@NotNull PhpExpression literal) {
      // The sign is removed first, so for -7 the first child of 7 is checked against
      // DECIMAL_INTEGER.
      final PsiElement value = ObjectUtils.doIfCast(literal, UnaryExpression.class, UnaryExpression::getValue);
      literal = value == null ? literal : (PhpExpression)value;
      return PhpTokenTypes.DECIMAL_INTEGER.equals(PsiUtilCore.getElementType(literal.getFirstChild()));
    }

    /**
     * Any character other than a sign, '0' or '.' makes the result "true": 0.0 gives "false" and
     * 0.5 gives "true".
     */
    private static @NotNull String getBooleanTextFromNumber(@NotNull PhpExpression literal) {
      final var text = PhpPsiUtil.getLiteralText(literal);
      for (char c : text.toCharArray()) {
        if (c != '+' && c != '-' && c != '0' && c != '.') {
          return "true";
        }
      }
      return "false";
    }


    private static @NotNull String getIntTextFromBoolean(@NotNull ConstantReference literal) {
      return PhpLangUtil.isTrue(literal) ? "1" : "0";
    }

    private static @NotNull String getStringTextFromBoolean(@NotNull ConstantReference literal) {
      // The quotes are part of the result, so true becomes "1" in quotes and false becomes an
      // empty quoted string.
      return PhpLangUtil.isTrue(literal) ? "\"1\"" : "\"\"";
    }

    /**
     * Surrounding whitespace is trimmed and an empty or blank string gives "0". Otherwise the
     * whole text must parse as a long: " 007 " gives "7", while "12abc" or a number outside the
     * long range gives null and is not reported.
     */
    private static @Nullable String getIntTextFromString(@NotNull StringLiteralExpression literal) {
      final var text = literal.getContents().trim();
      if (text.isEmpty()) {
        return "0";
      }
      try {
        return String.valueOf(Long.parseLong(text));
      }
      catch (NumberFormatException ignored) {
        return null;
      }
    }

    private static @NotNull String getBooleanTextFromString(@NotNull StringLiteralExpression literal) {
      // Contents are not trimmed here: only the empty string and exactly "0" give "false", so " 0"
      // and "0.0" both give "true".
      final String text = literal.getContents();
      return text.isEmpty() || text.equals("0") ? "false" : "true";
    }


    private static @NotNull String getFloatTextFromInt(@NotNull PhpExpression literal) {
      // The literal's full text, sign included, gets ".0" appended: 5 becomes 5.0.
      return literal.getText() + ".0";
    }

    private static @NotNull String getFloatTextFromBoolean(@NotNull ConstantReference literal) {
      return PhpLangUtil.isTrue(literal) ? "1.0" : "0.0";
    }


    /**
     * The fraction is cut off rather than rounded: 3.9 gives 3 and -0.5 gives 0; exponent forms
     * such as 1.5e3 are evaluated too.
     */
    private static @Nullable String getIntTextFromFloat(@NotNull PhpExpression literal) {
      try {
        return new BigDecimal(PhpPsiUtil.getLiteralText(literal)).toBigInteger().toString();
      }
      catch (NumberFormatException ignored) {
        // a sign set apart from the number, as in "- 1.5", is not evaluated
        return null;
      }
    }


    private static String getStringTextFromInt(@NotNull PhpExpression element) {
      // The literal text is wrapped in double quotes: 42 becomes "42" in quotes.
      return String.format("\"%s\"", PhpPsiUtil.getLiteralText(element));
    }
  }
}
