// Stand-in for the platform's InjectedFileChangesHandler: carries the edits made in an injected fragment's own editor
// back into the host file.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.event.DocumentEvent;

public interface InjectedFileChangesHandler {
  /** The fragment's document changed: its text goes into the hosts. */
  void commitToOriginal(DocumentEvent e);

  /** Whether the hosts the fragment is made of are still there. */
  boolean isValid();
}
