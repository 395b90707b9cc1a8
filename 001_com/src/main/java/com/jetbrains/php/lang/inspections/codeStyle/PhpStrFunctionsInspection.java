/*
 * Suggests replacing PHP string searches with the PHP 8 functions str_contains, str_starts_with
 * and str_ends_with. The visitor inspects each function call. Calls to strpos or strstr that are
 * compared against false, negated with !, or used directly as a condition become str_contains.
 * Otherwise, substr compared with a needle, or strpos compared strictly with 0, becomes
 * str_starts_with or str_ends_with. Every registered problem carries one fix. The fix stores the
 * needle through a smart pointer and rewrites the reported element as a new call, wrapped in !
 * when the original test was negated.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpPreviousFunctionDfaAnalyzerProcessor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpElementWithCondition;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Problems are reported only at PHP 8.0 and above, because the suggested functions do not exist in
 * older language levels.
 */
public final class PhpStrFunctionsInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      // The str_contains check runs first, and the starts/ends-with checks run only when it
      // registered nothing, so one call never gets two problems.
      @Override public void visitPhpFunctionCall(FunctionReference strFunctionReference) {
        if (!checkStrPosToStrContains(strFunctionReference)) {
          checkSubstrToStartsWith(strFunctionReference);
        }
      }

      // Classifies how the call's truthiness is used. The result is mapped onto an equivalent
      // comparison against false, which then decides whether the call means "contains" or "does
      // not contain". Returns true only when a problem was registered.
      private boolean checkStrPosToStrContains(FunctionReference strFunctionReference) {
        PsiElement elementToReplace = strFunctionReference.getParent();
        IElementType operationType;
        if (elementToReplace instanceof BinaryExpression) {
          // A binary parent qualifies only when its other operand is the false literal; the
          // binary's own operator is kept as the comparison.
          if (!PhpLangUtil.isFalse(getOppositeOperand(strFunctionReference, (BinaryExpression)elementToReplace))) return false;
          operationType = ((BinaryExpression)elementToReplace).getOperationType();
        }
        else if (elementToReplace instanceof UnaryExpression &&
                 ((UnaryExpression)elementToReplace).getValue() == strFunctionReference &&
                 PhpPsiUtil.isOfType(((UnaryExpression)elementToReplace).getOperation(), PhpTokenTypes.opNOT)) {
          // Writing !call is treated as call == false.
          operationType = PhpTokenTypes.opEQUAL;
        }
        else if (elementToReplace instanceof PhpElementWithCondition &&
                 ((PhpElementWithCondition)elementToReplace).getCondition() == strFunctionReference) {
          // A call used directly as a condition is treated as call != false. Here only the call
          // itself is replaced, not its parent statement.
          operationType = PhpTokenTypes.opNOT_EQUAL;
          elementToReplace = strFunctionReference;
        }
        else return false;

        // For strpos only strict comparisons are accepted. A loose test, a negation or a bare
        // condition would treat a match at position 0 as false, so those forms are left alone.
        if (PhpCodeInsightUtil.isGlobalFunctionCallWithName(strFunctionReference, "strpos")) {
          // A non-zero offset restricts the search to part of the haystack, which str_contains
          // cannot express.
          if (!thirdParameterZeroOrAbsent(strFunctionReference)) return false;
          if (operationType == PhpTokenTypes.opNOT_IDENTICAL &&
              registerStrContainsFix(strFunctionReference, elementToReplace, false) ||
              operationType == PhpTokenTypes.opIDENTICAL &&
              registerStrContainsFix(strFunctionReference, elementToReplace, true)) return true;
        }
        else if (PhpCodeInsightUtil.isGlobalFunctionCallWithName(strFunctionReference, "strstr")) {
          // strstr returns the haystack from the needle onward, or false. A loose != false is the
          // same as !== false only when the returned string cannot be empty, which
          // mayReturnEmptyString decides.
          if ((operationType == PhpTokenTypes.opNOT_IDENTICAL ||
               operationType == PhpTokenTypes.opNOT_EQUAL && !mayReturnEmptyString(strFunctionReference)) &&
              registerStrContainsFix(strFunctionReference, elementToReplace, false)) return true;
          // The same rule for the negated form: === false, or == false when no empty string can
          // come back, becomes !str_contains.
          if ((operationType == PhpTokenTypes.opIDENTICAL ||
               operationType == PhpTokenTypes.opEQUAL && !mayReturnEmptyString(strFunctionReference)) &&
              registerStrContainsFix(strFunctionReference, elementToReplace, true)) return true;
        }
        return false;
      }

      // Returns false when the fix cannot be built because haystack or needle is missing, so the
      // caller keeps looking and reports nothing.
      private boolean registerStrContainsFix(FunctionReference strFunctionReference, PsiElement elementToReplace, boolean negation) {
        LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrContainsFix(strFunctionReference, elementToReplace, negation);
        if (fix == null) return false;

        holder.registerProblem(elementToReplace,
                               PhpBundle.message("inspection.str.functions.strpos.call.can.be.converted.to.strcontains"),
                               fix);
        return true;
      }

      // Handles substr(...) compared with a needle, and falls back to strpos(...) compared with 0.
      // Here the needle is the operand on the other side of the comparison, whichever side it is
      // on.
      private void checkSubstrToStartsWith(FunctionReference strFunctionReference) {
        BinaryExpression binaryExpression = ObjectUtils.tryCast(strFunctionReference.getParent(), BinaryExpression.class);
        if (binaryExpression == null) return;
        IElementType type = binaryExpression.getOperationType();
        // Despite its name, this holds the operand opposite the call, which can be the left one,
        // as in 'ab' === substr($s, 0, 2).
        final PsiElement rightOperand = getOppositeOperand(strFunctionReference, binaryExpression);

        // Loose == and != are accepted only when the other operand's type is convertible from
        // string; the strict forms are always accepted.
        boolean notIdentical = isAllowedNotIdentical(type, rightOperand);
        if ((!isAllowedIdentical(type, rightOperand) && !notIdentical) ||
            !PhpCodeInsightUtil.isGlobalFunctionCallWithName(strFunctionReference, "substr")) {
          // The strpos fallback needs a strict operator. Here notIdentical is true exactly when
          // the operator is !==, so it doubles as the negation flag.
          if (type == PhpTokenTypes.opIDENTICAL || type == PhpTokenTypes.opNOT_IDENTICAL) {
            checkStrPosWithZeroComparison(strFunctionReference, binaryExpression, notIdentical);
          }
          return;
        }
        // Start-of-string matching is tried before end-of-string matching, and the end check runs
        // only if no start fix was registered.
        if (strStartsWith(strFunctionReference, binaryExpression, rightOperand, notIdentical)) return;
        strEndsWith(strFunctionReference, binaryExpression, rightOperand, notIdentical);
      }

      // Turns strpos($h, $n) === 0 into str_starts_with($h, $n), and the !== form into the negated
      // call. The needle is strpos's second argument, not the compared operand.
      private void checkStrPosWithZeroComparison(
        FunctionReference strFunctionReference,
        BinaryExpression binaryExpression,
        boolean negation
      ) {
        if (!thirdParameterZeroOrAbsent(strFunctionReference)) return;

        // The compared value must be the literal 0 written exactly as 0, because isNumber compares
        // the literal text.
        if (PhpCodeInsightUtil.isGlobalFunctionCallWithName(strFunctionReference, "strpos") &&
            isZero(getOppositeOperand(strFunctionReference, binaryExpression))) {
          LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrStartsWithFix(strFunctionReference,
                                                                                           strFunctionReference.getParameter(1),
                                                                                           binaryExpression,
                                                                                           negation);
          if (fix != null) {
            holder.registerProblem(binaryExpression,
                                   PhpBundle.message("inspection.str.functions.strpos.call.can.be.converted.to.strstartswith"),
                                   fix);
          }
        }
      }

      // Matches substr($h, 0, strlen($n)) compared with $n, or substr($h, 0, 3) compared with a
      // 3-character literal such as 'abc'. Returns true only when a problem was registered, so the
      // caller can skip the end check.
      private boolean strStartsWith(
        FunctionReference strFunctionReference,
        BinaryExpression binaryExpression,
        PsiElement needle,
        boolean negation
      ) {
        PsiElement functionReferenceParameter = strFunctionReference.getParameter(2);
        // The start position must be the literal 0; any other start means the prefix is not tested
        // from the beginning.
        if (!isZero(strFunctionReference.getParameter(1))) return false;

        // A call as the length must be strlen of an argument equivalent to the needle. Any other
        // call makes this method return false, so the end check is still tried.
        if (functionReferenceParameter instanceof FunctionReference) {
          FunctionReference strlenFunctionReference = (FunctionReference)functionReferenceParameter;
          if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(strlenFunctionReference, "strlen")) return false;

          PsiElement firstParameter = strlenFunctionReference.getParameter(0);
          if (firstParameter != null && needle != null &&
              PsiEquivalenceUtil.areElementsEquivalent(firstParameter, needle)) {
            LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrStartsWithFix(strFunctionReference, needle,
                                                                                             binaryExpression, negation);
            if (fix != null) {
              holder.registerProblem(binaryExpression,
                                     PhpBundle.message("inspection.str.functions.substr.call.can.be.converted.to.strstartswith"),
                                     fix);
              return true;
            }
          }
        }
        else if (needleIsStringLiteralWithValueLength(needle, functionReferenceParameter)) {
          // Covers a numeric length equal to the literal's unescaped length. A missing length
          // never matches here, because isNumber rejects null.
          LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrStartsWithFix(strFunctionReference, needle,
                                                                                           binaryExpression, negation);
          if (fix != null) {
            holder.registerProblem(binaryExpression,
                                   PhpBundle.message("inspection.str.functions.substr.call.can.be.converted.to.strstartswith"),
                                   fix);
            return true;
          }
        }
        return false;
      }

      // Matches forms such as substr($h, -strlen($n)) === $n or substr($h, -4) === '.php'. In
      // each, the length taken from the end equals the needle's length.
      private boolean strEndsWith(
        FunctionReference strFunctionReference,
        BinaryExpression binaryExpression,
        PsiElement needle,
        boolean negation
      ) {
        // The returned element is the expression giving the suffix length, for example strlen($n)
        // or the literal 4. It must then be strlen of the needle or a number equal to the literal
        // needle's length.
        final PsiElement value = getStrlenValueToCheck(strFunctionReference, needle);
        if (isStrlenCallWithArgumentValue(needle, value) || needleIsStringLiteralWithValueLength(needle, value)) {
          LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrEndsWithFix(strFunctionReference, needle,
                                                                                         binaryExpression, negation);
          if (fix != null) {
            holder.registerProblem(binaryExpression,
                                   PhpBundle.message("inspection.str.functions.substr.call.can.be.converted.to.strendswith"),
                                   fix);
            return true;
          }
        }
        return false;
      }

      // Returns x for -x, and x for x * -1 or -1 * x. For the product case it recurses on each
      // operand, looking for a -1 whose negated value is the literal 1; any other form gives null.
      private static @Nullable PsiElement getNegatedValue(PsiElement element) {
        if (element instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS)) {
          return ((UnaryExpression)element).getValue();
        }
        else if (element instanceof BinaryExpression && ((BinaryExpression)element).getOperationType() == PhpTokenTypes.opMUL) {
          final PsiElement left = ((BinaryExpression)element).getLeftOperand();
          final PsiElement right = ((BinaryExpression)element).getRightOperand();
          return isNumber(getNegatedValue(left), "1")
                 ? right
                 : isNumber(getNegatedValue(right), "1")
                   ? left
                   : null;
        }

        return null;
      }

      // Finds the expression for how many trailing characters substr takes, or null when the call
      // does not read a suffix.
      private PsiElement getStrlenValueToCheck(FunctionReference strFunctionReference, PsiElement needle) {
        final PsiElement lengthParameter = strFunctionReference.getParameter(2);
        final PsiElement posParameter = strFunctionReference.getParameter(1);

        // A negated start such as -3 means the last 3 characters.
        PsiElement value = getNegatedValue(posParameter);
        if (value != null) {
          // With no length, substr reads to the end, so the negated start alone gives the suffix
          // length.
          if (lengthParameter == null) {
            return value;
          }

          // With a length, the form is accepted only when start and length are number literals of
          // the same text, as in substr($h, -3, 3). Then the length is returned.
          if (isNumber(lengthParameter, value.getText()) && isNumber(value, lengthParameter.getText())) {
            return lengthParameter;
          }
        }

        // The second accepted form subtracts from the haystack length, as in substr($h, strlen($h)
        // - strlen($n)).
        if (posParameter instanceof BinaryExpression) {
          final PsiElement left = ((BinaryExpression)posParameter).getLeftOperand();
          if (((BinaryExpression)posParameter).getOperationType() == PhpTokenTypes.opMINUS) {
            final PsiElement haystack = strFunctionReference.getParameter(0);
            final PsiElement rightOperand = ((BinaryExpression)posParameter).getRightOperand();
            // With a length, that length must be equivalent to the subtracted operand. Without
            // one, the subtracted operand must itself be strlen of the needle, or a number equal
            // to the literal needle's length.
            if (rightOperand != null && isStrlenCallWithArgumentValue(haystack, left) && (
              lengthParameter != null && PsiEquivalenceUtil.areElementsEquivalent(rightOperand, lengthParameter)
              ||
              lengthParameter == null && (isStrlenCallWithArgumentValue(needle, rightOperand) ||
                                          needleIsStringLiteralWithValueLength(needle, rightOperand)))
            ) {
              return rightOperand;
            }
          }
        }

        return null;
      }
    };
  }

  /**
   * Decides whether strstr may return an empty string, which would also compare loosely equal to
   * false. An unknown needle length counts as possibly empty.
   */
  private static boolean mayReturnEmptyString(FunctionReference reference) {
    if (reference.getParameter("before_needle", 2) != null) {
      return true; // with before_needle the part before the needle may be empty
    }
    PsiElement needle = reference.getParameter("needle", 1);
    // A needle with a known minimum length above zero makes the result start with that needle, so
    // it cannot be empty.
    PhpPreviousFunctionDfaAnalyzerProcessor.PhpStrLengthEstimation estimation = PhpPreviousFunctionDfaAnalyzerProcessor.estimateStringLength(needle);
    return estimation == null || estimation.getMinLength() == 0;
  }

  /**
   * True when strlenCall is a global strlen call whose first argument is PSI-equivalent to
   * argument. Returns false if either side is missing.
   */
  private static boolean isStrlenCallWithArgumentValue(PsiElement argument, PsiElement strlenCall) {
    if (!(strlenCall instanceof FunctionReference && PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference)strlenCall, "strlen"))) {
      return false;
    }
    final PsiElement parameter = ((FunctionReference)strlenCall).getParameter(0);
    return parameter != null && argument != null && PsiEquivalenceUtil.areElementsEquivalent(parameter, argument);
  }

  /**
   * True for ===, and for == when the opposite operand's type is convertible from string.
   */
  private static boolean isAllowedIdentical(final IElementType type, final PsiElement rightOperand) {
    return type == PhpTokenTypes.opIDENTICAL || type == PhpTokenTypes.opEQUAL && isConvertibleFromString(rightOperand);
  }

  private static boolean isAllowedNotIdentical(final IElementType type, final PsiElement rightOperand) {
    return type == PhpTokenTypes.opNOT_IDENTICAL || type == PhpTokenTypes.opNOT_EQUAL && isConvertibleFromString(rightOperand);
  }

  /**
   * A null operand, such as a missing right side in incomplete code, counts as not convertible.
   */
  private static boolean isConvertibleFromString(final PsiElement rightOperand) {
    return rightOperand != null && PhpType.STRING.isConvertibleFromGlobal(rightOperand.getProject(), new PhpType().add(rightOperand));
  }

  /**
   * Requires a literal without embedded variables, whose length is therefore fixed at parse time.
   * Its unescaped length must equal the number literal value.
   */
  private static boolean needleIsStringLiteralWithValueLength(final PsiElement needle, final PsiElement value) {
    return needle instanceof StringLiteralExpression &&
           PhpPsiUtil.getChildByCondition(needle, Variable.INSTANCEOF) == null &&
           isNumber(value,
                    String.valueOf(countEscapedLength((StringLiteralExpression)needle)));
  }

  /**
   * Counts characters after escapes are resolved. Each escape token adds one and every other chunk
   * adds its text length, so a double-quoted a\nb counts 3: the a, the escape and the b.
   */
  public static int countEscapedLength(StringLiteralExpression literal) {
    int[] length = {0};
    PhpStringUtil.StringLiteralSpliterator spliterator = new PhpStringUtil.StringLiteralSpliterator(literal.getContents(),
                                                                                                    literal.isSingleQuote());
    // The array holder lets the lambda update the count, since a captured local variable must be
    // effectively final.
    spliterator.forEachRemaining(pair -> {
      if (StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(pair.getSecond())) {
        length[0] += 1;
      }
      else {
        length[0] += pair.first.getLength();
      }
    });
    return length[0];
  }

  /**
   * Applies to strpos, whose third argument is the search offset.
   */
  private static boolean thirdParameterZeroOrAbsent(FunctionReference strFunctionReference) {
    PsiElement offsetParameter = strFunctionReference.getParameter(2);
    return offsetParameter == null || isZero(offsetParameter);
  }

  /**
   * Returns the right operand when currentOperand is the left one, and otherwise the left operand,
   * including when currentOperand is neither. The result is null if that side is missing.
   */
  public static @Nullable PsiElement getOppositeOperand(PsiElement currentOperand, BinaryExpression binaryExpression) {
    PsiElement left = binaryExpression.getLeftOperand();
    PsiElement right = binaryExpression.getRightOperand();
    return left == currentOperand ? right : left;
  }

  private static boolean isZero(final @Nullable PsiElement startIndex) {
    return isNumber(startIndex, "0");
  }

  /**
   * The comparison is textual. Only a NUMBER element whose literal text is exactly val matches, so
   * 00 or 0x0 does not equal "0".
   */
  public static boolean isNumber(final @Nullable PsiElement startIndex, final String val) {
    return PhpPsiUtil.isOfType(startIndex, PhpElementTypes.NUMBER) && PhpPsiUtil.getLiteralText(startIndex).equals(val);
  }

  /**
   * A single fix class serves all three target functions. The reported element is the fix's start
   * element and the haystack its end element; both are passed back into invoke.
   */
  private static class PhpReplaceWithStrFunctionQuickFixBase extends LocalQuickFixOnPsiElement {
    private final String myFunctionName;
    /**
     * The needle is held through a smart pointer so it can be found again after the file changes
     * between reporting and applying the fix.
     */
    private final @FileModifier.SafeFieldForPreview SmartPsiElementPointer<PsiElement> myNeedle;
    private final boolean myNegation;

    protected PhpReplaceWithStrFunctionQuickFixBase(@NotNull String functionName,
                                                    @NotNull PsiElement elementToReplace,
                                                    @NotNull PsiElement haystack,
                                                    @NotNull PsiElement needle,
                                                    final boolean negation) {
      // Keeps the element to replace and the haystack as the base class's start and end elements.
      super(elementToReplace, haystack);
      myFunctionName = functionName;
      myNeedle = SmartPointerManager.getInstance(needle.getProject()).createSmartPsiElementPointer(needle);
      myNegation = negation;
    }

    /**
     * The displayed text is the same as the family name.
     */
    @Override
    @IntentionName
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", myFunctionName);
    }

    /**
     * The new call is built from the current text of haystack and needle. It then replaces the
     * reported element: the whole comparison, or the bare call when it was used as a condition.
     */
    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @NotNull PsiElement elementToReplace,
                       @NotNull PsiElement haystack) {
      // If the needle no longer exists, the fix does nothing.
      PsiElement needle = myNeedle.getElement();
      if (needle == null) return;

      PsiElement createdReplacement = createElementToReplace(project, haystack, needle);
      // Negation re-parses the new call's text with a leading ! to build a unary expression.
      if (myNegation) {
        createdReplacement = PhpPsiElementFactory.createPhpPsiFromText(project, UnaryExpression.class, "!" + createdReplacement.getText());
      }
      elementToReplace.replace(createdReplacement);
    }

    /**
     * Produces text such as str_contains($h, $n) from each element's source text.
     */
    protected @NotNull PsiElement createElementToReplace(@NotNull Project project,
                                                         @NotNull PsiElement haystack,
                                                         final PsiElement needle) {
      return PhpPsiElementFactory
        .createFunctionReference(project, String.format("%s(%s, %s)", myFunctionName, haystack.getText(), needle.getText()));
    }

    /**
     * The haystack and needle are the call's first two arguments. Returns null if either is
     * absent, and the caller treats that as no problem to register.
     */
    public static @Nullable LocalQuickFix createStrContainsFix(final FunctionReference strFunctionReference,
                                                               final PsiElement elementToReplace,
                                                               final boolean negation) {
      PsiElement haystack = strFunctionReference.getParameter(0);
      PsiElement needle = strFunctionReference.getParameter(1);
      return haystack != null && needle != null
             ? new PhpReplaceWithStrFunctionQuickFixBase("str_contains", elementToReplace, haystack, needle, negation)
             : null;
    }

    /**
     * The needle is passed in because it is either the compared operand or strpos's second
     * argument. The whole comparison is replaced.
     */
    public static @Nullable LocalQuickFix createStrStartsWithFix(
      final FunctionReference strFunctionReference,
      final PsiElement needle,
      final BinaryExpression binaryExpression,
      final boolean negation
    ) {
      PsiElement haystack = strFunctionReference.getParameter(0);
      return haystack != null && needle != null
             ? new PhpReplaceWithStrFunctionQuickFixBase("str_starts_with", binaryExpression, haystack, needle, negation)
             : null;
    }

    /**
     * Same rules as the start-of-string fix, building a str_ends_with call instead.
     */
    private static @Nullable LocalQuickFix createStrEndsWithFix(
      final FunctionReference strFunctionReference,
      final PsiElement needle,
      final BinaryExpression binaryExpression,
      final boolean negation
    ) {
      PsiElement haystack = strFunctionReference.getParameter(0);
      return haystack != null && needle != null
             ? new PhpReplaceWithStrFunctionQuickFixBase("str_ends_with", binaryExpression, haystack, needle, negation)
             : null;
    }
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
