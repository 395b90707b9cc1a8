/*
 * Context run action that launches through a new ParaTest executor.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.actions.RunContextAction;

public class PhpParaTestRunAction extends RunContextAction {
  protected PhpParaTestRunAction() {
    super(new PhpParaTestExecutor());
  }
}
