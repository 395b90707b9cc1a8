package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Infers the type of a field read through self or static (self::$field) by walking back to the
 * last access of the same field in that context, whose type it takes.
 */
public class PhpFieldReferenceInObjectContextTypeAnalyzer extends PhpTypeAnalyzerProcessor {
  @NotNull
  private final CharSequence myFieldName;

  public PhpFieldReferenceInObjectContextTypeAnalyzer(@NotNull CharSequence fieldName) {
    myFieldName = fieldName;
  }

  @Override
  public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
    // Names are compared by PHP's field-name rules. An access of another field leaves the walk
    // going.
    if (PhpLangUtil.equalsFieldNames(myFieldName, instruction.getFieldName())) {
      // The first matching access, of any kind, gives its anchor's type (if typed) and ends this
      // path.
      return processAccessInstruction(instruction);
    }
    return true;
  }
}
