// Stand-in for the platform's FileModifier: an action that changes files, and whether it runs inside a write action.
package com.intellij.codeInsight.intention;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface FileModifier extends com.intellij.openapi.application.WriteActionAware {
  /** The element whose file this action changes. */
  default PsiElement getElementToMakeWritable(PsiFile currentFile) {
    return currentFile;
  }

  /** The modifier to run on a copy of a file for a preview: this one (there are no preview copies here). */
  default FileModifier getFileModifierForPreview(PsiFile target) {
    return this;
  }

  /** Marks a field that is safe to keep when the action is used on another copy of a file. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  @interface SafeFieldForPreview {
  }
}
