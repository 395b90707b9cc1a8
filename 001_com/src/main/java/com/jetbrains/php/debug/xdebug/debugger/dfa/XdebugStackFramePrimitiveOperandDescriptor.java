/*
 * Adapts a value string read from an Xdebug stack frame, together with its DbgpProperty type
 * flags, to the operand-descriptor interface used by the PHP DFA type states, so a condition can
 * be checked against a live runtime value instead of source code. Value checks such as zero, empty
 * string, boolean text and integer value are answered from the string text, usually gated by the
 * property type. Questions that only make sense for source expressions get fixed answers: no side
 * effects, no unwrap infos, not an array creation. createRangeDelegate builds on getIntValue, and
 * the language level is only passed through.
 */
package com.jetbrains.php.debug.xdebug.debugger.dfa;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpIntCapableComparisonState;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugStackFramePrimitiveOperandDescriptor implements PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckOperandDescriptor {
  /**
   * Raw text of the frame value; every value check below compares against this string rather than
   * a parsed number.
   */
  @NotNull
  private final String myStackFrameValue;
  @NotNull
  private final DbgpProperty myProperty;
  @NotNull
  private final PhpLanguageLevel myLanguageLevel;

  public XdebugStackFramePrimitiveOperandDescriptor(@NotNull String stackFrameValue, @NotNull DbgpProperty property,
                                             @NotNull PhpLanguageLevel languageLevel) {
    myStackFrameValue = stackFrameValue;
    myProperty = property;
    myLanguageLevel = languageLevel;
  }

  @Override
  public String getText() {
    return myStackFrameValue;
  }

  @Override
  public boolean isZero() {
    // Only number-typed properties can be zero, and the match is on exact text, so "0" and "0.0"
    // qualify while "0.00" or "-0" do not.
    if (myProperty.isNumber()) {
      return myStackFrameValue.equals("0") || myStackFrameValue.equals("0.0");
    }
    return false;
  }

  @Override
  public boolean isEmptyString() {
    // A number property with empty text still gives false, because the string type is required.
    return myProperty.isString() && myStackFrameValue.isEmpty();
  }

  @Override
  public @NotNull List<PhpStateArgumentInfo> unwrapInfos(boolean global) {
    return Collections.emptyList();
  }

  @Override
  public @Nullable Integer getIntValue() {
    // Text outside the int range, e.g. "3000000000", makes parseInt throw, and the method returns
    // null, the same as for a non-int property.
    if (myProperty.isInt()) {
      try {
        return Integer.parseInt(myStackFrameValue);
      }
      catch (NumberFormatException ex) {
        return null;
      }
    }
    return null;
  }

  @Override
  public boolean isFalse() {
    // Case-insensitive and not gated by type, so "FALSE" matches, and so does a string property
    // holding that text.
    return PhpLangUtil.equalsIgnoreCase("false", myStackFrameValue);
  }

  @Override
  public boolean isTrue() {
    return PhpLangUtil.equalsIgnoreCase("true", myStackFrameValue);
  }

  @Override
  public @Nullable PhpDfaDelegateBasedTypeState createRangeDelegate(@NotNull PhpIntCapableComparisonState myState,
                                                                           @NotNull PhpDfaBasedTypeState state,
                                                                           boolean global) {
    // Only integer range checks get a delegate; other states, or a value getIntValue cannot
    // produce, give null.
    if (state instanceof PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState) {
      Integer intValue = getIntValue();
      if (intValue == null) {
        return null;
      }
      // Equality is expressed as the intersection of ">= v" and "<= v"; a frame value of 5 gives
      // the single-point range [5, 5].
      return new PhpCompositeTypeState("EQ", new PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.GREATER_EQ, intValue),
                                       new PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.LOWER_EQ, intValue));
    }
    return null;
  }

  @Override
  public boolean nonStrictNullValue() {
    // String values count as loosely null-like when empty, "0" or "0.0"; any other type falls back
    // to numeric zero or the text "false".
    if (myProperty.isString()) {
      return isEmptyString() || myStackFrameValue.equals("0") || myStackFrameValue.equals("0.0");
    }
    return isZero() || isFalse();
  }

  @Override
  public boolean isScalar() {
    // Any property not reported as null is treated as scalar.
    return !myProperty.isNull(); // TODO: check on other non-scalar variables
  }

  @Override
  public boolean nonStringOrSimpleString() {
    return true;
  }

  @Override
  public boolean isAllowedAsStaticValue() {
    return true;
  }

  @Override
  public boolean isStaticConstantReference(boolean global) {
    return false;
  }

  @Override
  public boolean isStringWithoutInterpolations() {
    return isStringLiteralExpression();
  }

  @Override
  public boolean areOperandsEquivalent(@NotNull PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckOperandDescriptor otherOperand) {
    // The comparison is handed to the PSI-based descriptor with this object as its argument, so
    // the matching logic lives on that side only.
    if (otherOperand instanceof PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckOperandPsiBasedDescriptor) {
      return otherOperand.areOperandsEquivalent(this);
    }
    // Two stack-frame descriptors are not meant to meet here; with assertions disabled the call
    // just returns false.
    assert !(otherOperand instanceof XdebugStackFramePrimitiveOperandDescriptor) : "xdebug stack frame value should never be compared to each other";
    // should never be compared this way, we check result for this operand
    return false;
  }

  @Override
  public boolean canContainSideEffect(boolean global) {
    return false;
  }

  @Override
  public PhpType getTypeFromIdentityCheckOnScalar(boolean global) {
    return PhpType.EMPTY;
  }

  @Override
  public boolean isArrayCreationExpression() {
    return false;
  }

  @Override
  public boolean isStringLiteralExpression() {
    // Any string-typed property counts as a plain literal, which also makes
    // isStringWithoutInterpolations true for it.
    return myProperty.isString();
  }

  @Override
  public @NotNull PhpLanguageLevel getLanguageLevel() {
    return myLanguageLevel;
  }

  /**
   * Strings are escaped and then wrapped in double quotes, so the value a"b comes back as "a\"b"
   * with surrounding quotes; other types give null.
   */
  @Override
  public @Nullable String getStringContents() {
    // TODO: support WStrings
    return myProperty.isString() ? StringUtil.wrapWithDoubleQuote(StringUtil.escapeStringCharacters(myStackFrameValue)) : null;
  }
}
