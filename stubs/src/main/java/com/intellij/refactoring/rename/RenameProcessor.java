// Stand-in for the platform's RenameProcessor: renames an element and the elements its processor renames along with
// it (prepareRenaming), changing every reference found to each; a conflict with an existing name or an unresolvable
// collision stops it (this host shows no conflicts dialog). The enabled automatic renamers of the elements add what they
// rename along (as if each of their options were chosen in the dialog).
package com.intellij.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.refactoring.util.MoveRenameUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RenameProcessor extends BaseRefactoringProcessor {
  private final Map<PsiElement, String> myAllRenames = new LinkedHashMap<>();
  private final Map<UsageInfo, PsiElement> myUsageTargets = new LinkedHashMap<>();
  private final boolean mySearchInComments;
  private final boolean mySearchTextOccurrences;

  public RenameProcessor(Project project, PsiElement element, String newName, boolean searchInComments, boolean searchTextOccurrences) {
    this(project, element, newName, GlobalSearchScope.projectScope(project), searchInComments, searchTextOccurrences);
  }

  public RenameProcessor(Project project, PsiElement element, String newName, SearchScope refactoringScope, boolean searchInComments,
                         boolean searchTextOccurrences) {
    super(project, refactoringScope, null);
    mySearchInComments = searchInComments;
    mySearchTextOccurrences = searchTextOccurrences;
    // The element's processor may swap in another element to rename; the platform's processor
    // renames the element it is given and leaves that swap to the rename handler.
    PsiElement substituted = RenamePsiElementProcessor.forElement(element).substituteElementToRename(element, null);
    addElement(substituted != null ? substituted : element, newName);
  }

  /** Adds an element to rename and those its processor renames along with it. */
  public void addElement(PsiElement element, String newName) {
    Map<PsiElement, String> renames = new LinkedHashMap<>();
    renames.put(element, newName);
    RenamePsiElementProcessor.forElement(element).prepareRenaming(element, newName, renames);
    renames.forEach(myAllRenames::putIfAbsent);
  }

  public Map<PsiElement, String> getAllRenames() {
    return myAllRenames;
  }

  private boolean myAutomaticRenamesAdded;

  /** Adds the elements the enabled automatic renamers of each element rename along, with their suggested names. */
  private void addAutomaticRenames() {
    for (Map.Entry<PsiElement, String> rename : new ArrayList<>(myAllRenames.entrySet())) {
      for (AutomaticRenamerFactory factory : AutomaticRenamerFactory.EP_NAME.getExtensionList()) {
        if (!factory.isApplicable(rename.getKey()) || !factory.isEnabled()) continue;
        AutomaticRenamer renamer = factory.createRenamer(rename.getKey(), rename.getValue(), new ArrayList<>());
        renamer.getRenames().forEach((element, newName) -> {
          if (newName != null && !newName.equals(element.getName())) addElement(element, newName);
        });
      }
    }
  }

  @Override
  public UsageInfo[] findUsages() {
    if (!myAutomaticRenamesAdded) {
      myAutomaticRenamesAdded = true;
      addAutomaticRenames();
    }
    List<UsageInfo> result = new ArrayList<>();
    myUsageTargets.clear();
    for (Map.Entry<PsiElement, String> rename : myAllRenames.entrySet()) {
      PsiElement element = rename.getKey();
      RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(element);
      List<UsageInfo> usages = new ArrayList<>();
      // Only the comments flag reaches the search; the text-occurrences flag plays no part here,
      // while the platform, when it is set, also adds plain-text matches in other files as usages.
      for (PsiReference reference : processor.findReferences(element, myRefactoringScope, mySearchInComments)) {
        usages.add(new MoveRenameUsageInfo(reference, element));
      }
      processor.findCollisions(element, rename.getValue(), myAllRenames, usages);
      for (UsageInfo usage : usages) myUsageTargets.putIfAbsent(usage, element);
      result.addAll(usages);
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected boolean preprocessUsages(Ref<UsageInfo[]> refUsages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    myAllRenames.forEach((element, newName) -> RenamePsiElementProcessor.forElement(element).findExistingNameConflicts(element, newName, conflicts));
    for (UsageInfo usage : refUsages.get()) {
      if (usage instanceof UnresolvableCollisionUsageInfo collision) conflicts.putValue(collision.getElement(), collision.getDescription());
    }
    if (!showConflicts(conflicts, refUsages.get())) return false;
    prepareSuccessful();
    return true;
  }

  @Override
  protected void performRefactoring(UsageInfo[] usages) {
    for (Map.Entry<PsiElement, String> rename : myAllRenames.entrySet()) {
      PsiElement element = rename.getKey();
      List<UsageInfo> own = new ArrayList<>();
      for (UsageInfo usage : usages) {
        if (myUsageTargets.get(usage) == element) own.add(usage);
      }
      // Each element gets the listener that hears nothing, where the platform passes the listener
      // the refactoring transaction gives for that element, so element listeners are not told of
      // the rename here.
      RenamePsiElementProcessor.forElement(element)
        .renameElement(element, rename.getValue(), own.toArray(UsageInfo.EMPTY_ARRAY), RefactoringElementListener.DEAF);
    }
  }

  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
    PsiElement[] elements = myAllRenames.keySet().toArray(PsiElement.EMPTY_ARRAY);
    return new UsageViewDescriptor() {
      @Override
      public PsiElement[] getElements() {
        return elements;
      }

      @Override
      public String getProcessedElementsHeader() {
        return "Elements to be renamed";
      }

      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return "References to be changed (" + usagesCount + " in " + filesCount + " files)";
      }
    };
  }

  @Override
  protected String getCommandName() {
    return "Rename";
  }

  public boolean isSearchInComments() {
    return mySearchInComments;
  }

  public boolean isSearchTextOccurrences() {
    return mySearchTextOccurrences;
  }
}
