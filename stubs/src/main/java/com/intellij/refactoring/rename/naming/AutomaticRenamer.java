// Stand-in for the platform's AutomaticRenamer: the elements renamed along with another, each to the name suggested for
// it: the old name's words in its (canonical) name replaced by the new name's (FooChild -> BarChild for Foo -> Bar).
package com.intellij.refactoring.rename.naming;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.UnresolvableCollisionUsageInfo;
import com.intellij.refactoring.util.MoveRenameUsageInfo;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AutomaticRenamer {
  protected final List<PsiNamedElement> myElements = new ArrayList<>();
  private final Map<PsiNamedElement, String> myRenames = new LinkedHashMap<>();

  /** Suggests each element's new name from the rename of oldName to newName. */
  protected void suggestAllNames(String oldName, String newName) {
    for (PsiNamedElement element : myElements) {
      String name = element.getName();
      if (name == null) continue;
      String canonical = nameToCanonicalName(name, element);
      String suggested = replaceWords(canonical, nameToCanonicalName(oldName, element), nameToCanonicalName(newName, element));
      if (suggested != null) myRenames.put(element, canonicalNameToName(suggested, element));
    }
  }

  /** The name with the old name replaced where it stands as whole words (a capital, '_' or an end on each side); null: not found. */
  private static String replaceWords(String name, String oldName, String newName) {
    if (oldName.isEmpty()) return null;
    for (int at = name.indexOf(oldName); at >= 0; at = name.indexOf(oldName, at + 1)) {
      int end = at + oldName.length();
      boolean startsWord = at == 0 || name.charAt(at - 1) == '_' || Character.isUpperCase(name.charAt(at));
      boolean endsWord = end == name.length() || name.charAt(end) == '_' || Character.isUpperCase(name.charAt(end)) ||
                         Character.isDigit(name.charAt(end));
      if (startsWord && endsWord) return name.substring(0, at) + newName + name.substring(end);
    }
    return null;
  }

  protected String nameToCanonicalName(String name, PsiNamedElement element) {
    return name;
  }

  protected String canonicalNameToName(String canonicalName, PsiNamedElement element) {
    return canonicalName;
  }

  public boolean hasAnythingToRename() {
    return !myRenames.isEmpty();
  }

  public List<? extends PsiNamedElement> getElements() {
    return myElements;
  }

  /** The elements to rename with their new names. */
  public Map<PsiNamedElement, String> getRenames() {
    return myRenames;
  }

  public String getNewName(PsiNamedElement element) {
    return myRenames.get(element);
  }

  public void setRename(PsiNamedElement element, String newName) {
    myRenames.put(element, newName);
  }

  public void doNotRename(PsiNamedElement element) {
    myRenames.remove(element);
  }

  /** The references to each element renamed. */
  public void findUsages(List<UsageInfo> result, boolean searchInStringsAndComments, boolean searchInNonJavaFiles,
                         List<? super UnresolvableCollisionUsageInfo> unresolvedUsages, Map<PsiElement, String> allRenames) {
    // This stub never reads searchInNonJavaFiles, unresolvedUsages or allRenames, so it adds no
    // text usages and no collision entries.
    for (PsiNamedElement element : myRenames.keySet()) {
      for (PsiReference reference : RenamePsiElementProcessor.forElement(element)
        .findReferences(element, GlobalSearchScope.projectScope(element.getProject()), searchInStringsAndComments)) {
        result.add(new MoveRenameUsageInfo(reference, element));
      }
    }
  }

  public boolean isSelectedByDefault() {
    return false;
  }

  public abstract String getDialogTitle();

  public abstract String getDialogDescription();

  public abstract String entityName();
}
