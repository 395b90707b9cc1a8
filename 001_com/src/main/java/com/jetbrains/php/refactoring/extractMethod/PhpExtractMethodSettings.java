/*
 * Describes the settings an extract-method run reads: output and input variables, whether output
 * passes by reference, break/continue replacement, PHPDoc generation, duplicate handling and the
 * parameter folder.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFunctionTemplate;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface PhpExtractMethodSettings extends PhpFunctionTemplate<PhpExtractMethodParameterInfo> {
  @NotNull
  Set<PhpPsiElement> getOutputVariables();

  @NotNull
  Set<PhpPsiElement> getInputVariables();

  boolean isPassOutputByReference();

  boolean isReplaceBreakContinueWithReturn();

  boolean generatePhpDoc();

  /**
   * Duplicates are processed unless an implementation overrides this.
   */
  default boolean processDuplicates() {
    return true;
  }

  default boolean processDuplicatesForInline() {
    return false;
  }

  @NotNull
  PhpParametersFolder getParameterFolder();

  /**
   * Insertion order is kept, so the current name comes first.
   */
  default LinkedHashSet<String> nameSuggestions() {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    result.add(getName());
    return result;
  }
}
