/*
 * Hands onEval the first part of the property's loaded value. A null value is replaced by an empty
 * string, so onEval always gets a non-null argument.
 */
package com.jetbrains.php.debug.xdebug.handlers;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the evaluated value as text, decoded in the handler's encoding.
 */
public abstract class DbgpStringEvalResponseHadler extends DbgpEvalResponseHandler {
  protected DbgpStringEvalResponseHadler(@NotNull String encoding) {
    super(encoding);
  }

  @Override
  public void onEvalSuccess(@NotNull DbgpProperty property) {
    onEval(StringUtil.notNullize(property.getLoadedValue(myEncoding).first));
  }

  public abstract void onEval(@NotNull String value);
}
