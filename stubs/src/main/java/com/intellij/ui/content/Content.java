// Stand-in for the platform's Content: one tab of a tool window (a component under a name, with an icon and user data).
package com.intellij.ui.content;

import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.Icon;
import javax.swing.JComponent;

public class Content extends UserDataHolderBase {
  private final JComponent myComponent;
  private final String myDisplayName;
  private Icon myIcon;
  private com.intellij.openapi.Disposable myDisposer;
  private boolean myCloseable = true;
  private boolean myPinned;

  public Content(JComponent component, String displayName) {
    myComponent = component;
    myDisplayName = displayName;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  /** What is disposed with the tab (the tab's own objects). */
  public void setDisposer(com.intellij.openapi.Disposable disposer) {
    myDisposer = disposer;
  }

  /** Disposes what was set to be disposed with the tab, when the tab is closed. */
  public void release() {
    if (myDisposer != null) com.intellij.openapi.util.Disposer.dispose(myDisposer);
    myDisposer = null;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  /** Whether the user may close the tab. */
  public void setCloseable(boolean closeable) {
    // Only stored; nothing here reads it, while the platform's tab honours it.
    myCloseable = closeable;
  }

  /** Whether the tab is pinned (kept when others are closed). */
  public void setPinned(boolean pinned) {
    myPinned = pinned;
  }
}
