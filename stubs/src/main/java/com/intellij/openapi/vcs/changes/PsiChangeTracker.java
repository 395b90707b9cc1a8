// Stand-in for the platform's PsiChangeTracker: the elements a filter picks that differ between two versions of a file.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FileStatus;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiFilter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PsiChangeTracker {
  private PsiChangeTracker() {
  }

  /** Each element of the new version with no equivalent in the old one ADDED, or MODIFIED where its equivalent's text
   *  differs; each element of the old version with no equivalent in the new one DELETED. A version may be null (none). */
  public static <T extends PsiElement> Map<T, FileStatus> getElementsChanged(PsiElement after, PsiElement before, PsiFilter<T> filter) {
    List<T> now = after == null ? List.of() : filter.collect(after);
    List<T> then = before == null ? List.of() : filter.collect(before);
    Map<T, FileStatus> changed = new LinkedHashMap<>();
    for (T element : now) {
      T old = then.stream().filter(o -> filter.areEquivalent(element, o)).findFirst().orElse(null);
      if (old == null) changed.put(element, FileStatus.ADDED);
      else if (!old.getText().equals(element.getText())) changed.put(element, FileStatus.MODIFIED);
    }
    for (T old : then) {
      if (now.stream().noneMatch(element -> filter.areEquivalent(element, old))) changed.put(old, FileStatus.DELETED);
    }
    return changed;
  }
}
