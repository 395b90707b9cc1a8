/*
 * Reports a conflict for a new function name when the base walk over the given scope finds any
 * declaration instruction with a matching name. Unlike PhpFunctionConflictDetector, no function is
 * matched by identity, and no earlier matching declaration is needed.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionInScopeConflictDetector extends PhpFunctionConflictDetectorBase {

  /**
   * The scope searched is set at construction and used as is; it is not looked up from a function.
   */
  private final PhpScopeHolder myScopeHolder;

  public PhpFunctionInScopeConflictDetector(PhpScopeHolder scopeHolder) {
    myScopeHolder = scopeHolder;
  }

  @Override
  public @NlsContexts.DialogMessage @Nullable String findConflicts(@NotNull String newName) {
    Condition<PhpFunctionDeclarationInstruction> functionExistCondition = instruction -> {
      Function declaration = instruction.getFunctionDeclaration();
      return PhpLangUtil.equalsFunctionNames(declaration.getName(), newName);
    };
    return validate(myScopeHolder, newName, functionExistCondition);
  }
}
