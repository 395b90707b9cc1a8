// Stand-in for the platform's UsageViewUtil: usage helpers of refactorings (an element's kind for messages, one usage per place).
package com.intellij.usageView;

import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class UsageViewUtil {
  private UsageViewUtil() {
  }

  /** The element's kind in words, from its PSI class name ("MethodImpl" gives "method", "PhpClassImpl" "php class"). */
  public static String getType(PsiElement element) {
    // Taken from the class name here; the platform asks element description providers.
    String name = element.getClass().getSimpleName().replaceFirst("Impl$", "");
    return name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT);
  }

  /** The usages without repeats: one usage per element and range. */
  public static UsageInfo[] removeDuplicatedUsages(UsageInfo[] usages) {
    Set<Object> seen = new HashSet<>();
    List<UsageInfo> result = new ArrayList<>();
    for (UsageInfo usage : usages) {
      Segment segment = usage.getSegment();
      Object key = segment == null ? usage : List.of(usage.getFile() == null ? "" : usage.getFile(), segment.getStartOffset(), segment.getEndOffset());
      if (seen.add(key)) result.add(usage);
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }
}
