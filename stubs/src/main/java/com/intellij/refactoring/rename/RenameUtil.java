// Stand-in for the platform's RenameUtil: writes the new text over the non-code occurrences a refactoring found.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RenameUtil {
  private RenameUtil() {
  }

  public static void renameNonCodeUsages(Project project, NonCodeUsageInfo[] usages) {
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    Map<Document, List<NonCodeUsageInfo>> byDocument = new LinkedHashMap<>();
    for (NonCodeUsageInfo usage : usages) {
      PsiFile file = usage.getFile();
      if (file != null && usage.getSegment() != null) {
        byDocument.computeIfAbsent(documentManager.getDocument(file), d -> new ArrayList<>()).add(usage);
      }
    }
    // Later occurrences first, so the offsets of the earlier ones stay right.
    Comparator<NonCodeUsageInfo> byStart = Comparator.comparingInt(usage -> usage.getSegment().getStartOffset());
    byDocument.forEach((document, documentUsages) -> {
      documentUsages.sort(byStart.reversed());
      for (NonCodeUsageInfo usage : documentUsages) {
        Segment segment = usage.getSegment();
        document.replaceString(segment.getStartOffset(), segment.getEndOffset(), usage.newText);
      }
      documentManager.commitDocument(document);
    });
  }

  /** Takes the clashes out of the usages; returns them. */
  public static java.util.List<UnresolvableCollisionUsageInfo> removeConflictUsages(java.util.Set<UsageInfo> usages) {
    java.util.List<UnresolvableCollisionUsageInfo> result = new ArrayList<>();
    for (java.util.Iterator<UsageInfo> iterator = usages.iterator(); iterator.hasNext(); ) {
      if (iterator.next() instanceof UnresolvableCollisionUsageInfo collision) {
        result.add(collision);
        iterator.remove();
      }
    }
    // With no clash found, this stub returns an empty list, whereas the platform's RenameUtil
    // returns null.
    return result;
  }
}
