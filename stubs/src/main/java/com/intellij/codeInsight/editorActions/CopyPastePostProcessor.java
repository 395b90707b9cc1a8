// Stand-in for the platform's CopyPastePostProcessor (registered as copyPastePostProcessor): collects its data from the
// copied ranges of a file, finds it again in the clipboard's content and processes it once the text is pasted.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;

import java.awt.datatransfer.Transferable;
import java.util.List;

public abstract class CopyPastePostProcessor<T extends TextBlockTransferableData> {
  public abstract List<T> collectTransferableData(PsiFile file, Editor editor, int[] startOffsets, int[] endOffsets);

  public List<T> extractTransferableData(Transferable content) {
    return List.of();
  }

  public void processTransferableData(Project project, Editor editor, RangeMarker bounds, int caretOffset, Ref<? super Boolean> indented,
                                      List<? extends T> values) {
  }
}
