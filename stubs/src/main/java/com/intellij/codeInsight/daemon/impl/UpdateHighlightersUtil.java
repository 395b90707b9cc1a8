// Stand-in for the platform's UpdateHighlightersUtil: puts a pass's highlights on a document, replacing the ones it
// put there before in the range. The highlights are kept on the document (an editor draws them from there).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpdateHighlightersUtil {
  private static final Key<Map<Integer, List<HighlightInfo>>> HIGHLIGHTS = Key.create("UpdateHighlightersUtil.highlights");

  private UpdateHighlightersUtil() {
  }

  public static void setHighlightersToEditor(Project project, Document document, int startOffset, int endOffset,
                                             Collection<? extends HighlightInfo> highlights, EditorColorsScheme colorsScheme, int group) {
    synchronized (document) {
      Map<Integer, List<HighlightInfo>> byGroup = document.getUserData(HIGHLIGHTS);
      if (byGroup == null) {
        byGroup = new HashMap<>();
        document.putUserData(HIGHLIGHTS, byGroup);
      }
      List<HighlightInfo> kept = new ArrayList<>();
      for (HighlightInfo info : byGroup.getOrDefault(group, List.of())) {
        if (info.endOffset <= startOffset || info.startOffset >= endOffset) kept.add(info);
      }
      kept.addAll(highlights);
      byGroup.put(group, kept);
    }
  }
}
