// Stand-in for the platform's FileReferenceCompletion: the completion variants of a file path segment, as
// lookup items for the folders and files of the segment's contexts.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;

import java.util.ArrayList;
import java.util.List;

public class FileReferenceCompletion {
  private static final FileReferenceCompletion INSTANCE = new FileReferenceCompletion();

  public static FileReferenceCompletion getInstance() {
    return INSTANCE;
  }

  public Object[] getFileReferenceCompletionVariants(FileReference reference) {
    List<Object> variants = new ArrayList<>();
    for (PsiFileSystemItem context : reference.getContexts()) {
      if (context instanceof PsiDirectory directory) {
        for (PsiElement child : directory.getChildren()) {
          if (child instanceof PsiFileSystemItem item) variants.add(FileInfoManager.getFileLookupItem(item));
        }
      }
    }
    return variants.toArray();
  }
}
