// Stand-in for the platform's IntentionPreviewUtils: intentions run on the files themselves here (no preview copies),
// so their writes are plain write actions on files made writable first.
package com.intellij.codeInsight.intention.preview;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiElement;
import com.intellij.util.ThrowableRunnable;

public final class IntentionPreviewUtils {
  private IntentionPreviewUtils() {
  }

  public static boolean isPreviewElement(PsiElement element) {
    return false;
  }

  public static boolean isIntentionPreviewActive() {
    return false;
  }

  /** Whether the element's file may be changed (made writable if need be). */
  public static boolean prepareElementForWrite(PsiElement element) {
    return FileModificationService.getInstance().preparePsiElementForWrite(element);
  }

  public static <E extends Throwable> void write(ThrowableRunnable<E> action) throws E {
    WriteAction.run(action);
  }

  public static <T, E extends Throwable> T writeAndCompute(ThrowableComputable<T, E> action) throws E {
    return WriteAction.compute(action);
  }
}
