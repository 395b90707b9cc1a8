/*
 * Turns a successful eval into a boolean by passing the first part of the property's loaded value,
 * decoded in myEncoding, through DbgpUtil.toBoolean and then to onEval.
 */
package com.jetbrains.php.debug.xdebug.handlers;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the evaluated value as a boolean ("1" is true).
 */
public abstract class DbgpBooleanEvalResponseHandler extends DbgpEvalResponseHandler {
  protected DbgpBooleanEvalResponseHandler(@NotNull String encoding) {
    super(encoding);
  }

  @Override
  public void onEvalSuccess(@NotNull DbgpProperty property) {
    onEval(DbgpUtil.toBoolean(property.getLoadedValue(myEncoding).first));
  }

  public abstract void onEval(boolean value);
}
