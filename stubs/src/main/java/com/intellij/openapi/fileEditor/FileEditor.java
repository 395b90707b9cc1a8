// Stand-in for the platform's FileEditor: one editor of a file in an editor tab.
package com.intellij.openapi.fileEditor;

public interface FileEditor extends com.intellij.openapi.Disposable {
  /** The editor's view. */
  default javax.swing.JComponent getComponent() {
    // Null in this stub; the platform's FileEditor has no default and must return a non-null
    // component.
    return null;
  }

  /** The part of the view that takes the focus first. */
  default javax.swing.JComponent getPreferredFocusedComponent() {
    return getComponent();
  }

  /** The file the editor shows. */
  default com.intellij.openapi.vfs.VirtualFile getFile() {
    return null;
  }

  @Override
  default void dispose() {
  }
}
