// Stand-in for the platform's XDebuggerEditorsProvider: the language of the debugger's expression editors.
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.fileTypes.FileType;

import org.jetbrains.annotations.NotNull;

public abstract class XDebuggerEditorsProvider {
  @NotNull
  public abstract FileType getFileType();

  @NotNull
  public InlineDebuggerHelper getInlineDebuggerHelper() {
    return InlineDebuggerHelper.DEFAULT;
  }
}
