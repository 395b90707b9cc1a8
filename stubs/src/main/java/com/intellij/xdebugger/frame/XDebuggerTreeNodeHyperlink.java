// Stand-in for the platform's XDebuggerTreeNodeHyperlink: a link shown after a tree node's message.
package com.intellij.xdebugger.frame;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

public abstract class XDebuggerTreeNodeHyperlink {
  private final String myLinkText;

  protected XDebuggerTreeNodeHyperlink(@NotNull String linkText) {
    myLinkText = linkText;
  }

  @NotNull
  public String getLinkText() {
    return myLinkText;
  }

  public abstract void onClick(MouseEvent event);
}
