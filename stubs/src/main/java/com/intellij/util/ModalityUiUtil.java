// Stand-in for the platform's ModalityUiUtil: runs on the event thread, at once when already there.
package com.intellij.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;

import javax.swing.SwingUtilities;

public final class ModalityUiUtil {
  private ModalityUiUtil() {
  }

  public static void invokeLaterIfNeeded(ModalityState modalityState, Runnable runnable) {
    // Runs at once on the event thread whatever the modality; the platform first checks it.
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else ApplicationManager.getApplication().invokeLater(runnable, modalityState);
  }
}
