/*
 * Offers, when a PHP class is renamed, to also rename its direct subclasses and the files holding
 * them, under a flag in PhpRefactoringSettings. createRenamer builds a
 * ClassInheritorsAndFilesRenamer. Its constructor gathers the elements and file names and asks
 * AutomaticRenamer to suggest names from the old and new class names. Its findUsages then drops
 * non-code usages naming those files. containsFileNames is also used by
 * FileContainingClassRenamerFactory for the same filtering.
 */
package com.jetbrains.php.refactoring.rename.automaticRenamers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.rename.UnresolvableCollisionUsageInfo;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class ClassInheritorsRenamerFactory implements AutomaticRenamerFactory {
  @Override
  public boolean isApplicable(@NotNull PsiElement element) {
    return element instanceof PhpClass;
  }

  @Override
  public String getOptionName() {
    return RefactoringBundle.message("rename.inheritors");
  }

  @Override
  public boolean isEnabled() {
    return PhpRefactoringSettings.getInstance().RENAME_CLASS_INHERITORS_AND_REATED_FILES;
  }

  @Override
  public void setEnabled(boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_CLASS_INHERITORS_AND_REATED_FILES = enabled;
  }

  @NotNull
  @Override
  public AutomaticRenamer createRenamer(PsiElement element, String newClassName, Collection<UsageInfo> usages) {
    // The cast relies on isApplicable having accepted element, and isApplicable admits only
    // PhpClass.
    return new ClassInheritorsAndFilesRenamer((PhpClass) element, newClassName);
  }

  public static class ClassInheritorsAndFilesRenamer extends AutomaticRenamer {
    /**
     * Names of the files queued for renaming; findUsages uses them to recognise text occurrences
     * of those names.
     */
    List<String> myFileNames;

    public ClassInheritorsAndFilesRenamer(PhpClass phpClass, final String newClassName) {
      final PsiFile clazzContainingFile = phpClass.getContainingFile();
      myFileNames = new ArrayList<String>();
      // The class's own file is queued whatever it contains, unlike subclass files, which must
      // pass isFilePSR.
      myElements.add(clazzContainingFile);
      myFileNames.add(clazzContainingFile.getName());

      // Only direct subclasses from the index are gathered; deeper descendants are not visited.
      final Collection<PhpClass> subclasses = PhpIndex.getInstance(phpClass.getProject()).getDirectSubclasses(phpClass.getFQN());
      for (PhpClass subClass : subclasses) {
        final PsiFile containingFile = subClass.getContainingFile();
        if (containingFile instanceof PhpFile && FileContainingClassRenamerFactory.isFilePSR((PhpFile)containingFile)) {
          myElements.add(containingFile);
          myFileNames.add(containingFile.getName());
        }

        // A subclass's file and the subclass itself are queued independently, so an anonymous
        // subclass contributes at most its file.
        if (!subClass.isAnonymous()) {
          myElements.add(subClass);
        }
      }

      final String className = phpClass.getName();
      // Suggestions start from the old and new class names and go through the canonical-name
      // overrides below, so file elements are matched without their extension.
      suggestAllNames(className, newClassName);
    }

    @Override
    public String getDialogTitle() {
      return RefactoringBundle.message("rename.inheritors.title");
    }

    @Override
    public String getDialogDescription() {
      return PhpBundle.message("refactoring.rename.inheritors.and.related.files.with.the.following.names.to");
    }

    @Override
    public String entityName() {
      return PhpBundle.message("refactoring.rename.entity.name.inheritor");
    }

    @Override
    public boolean isSelectedByDefault() {
      return true;
    }

    /**
     * Both conversions delegate to FileContainingClassRenamerFactory. One strips an extension on
     * the way to the canonical form, and the other re-adds the element's own extension on the way
     * back.
     */
    @Override
    protected String nameToCanonicalName(@NonNls String name, PsiNamedElement namedElement) {
      return FileContainingClassRenamerFactory.nameToCanonicalName(name);
    }

    @Override
    protected String canonicalNameToName(@NonNls String canonicalName, PsiNamedElement namedElement) {
      return FileContainingClassRenamerFactory.canonicalNameToName(canonicalName, namedElement);
    }

    @Override
    public void findUsages(List<UsageInfo> result, boolean searchInStringsAndComments, boolean searchInNonJavaFiles, List<? super UnresolvableCollisionUsageInfo> unresolvedUsages, Map<PsiElement, String> allRenames) {
      super.findUsages(result, searchInStringsAndComments, searchInNonJavaFiles, unresolvedUsages, allRenames);
      // Removes non-code usages that reference a PhpFile and whose text contains any queued file
      // name, such as a string mentioning a queued file. Usages without an element are kept.
      result.removeIf(i -> {
        final PsiElement element = i.getElement();
        return element != null && containsFileNames(myFileNames, element.getText()) && i instanceof NonCodeUsageInfo && ((NonCodeUsageInfo)i).getReferencedElement() instanceof PhpFile;
      });
    }
  }

  /**
   * Plain case-sensitive substring test: one matching name is enough, and an empty list gives
   * false.
   */
  public static boolean containsFileNames(List<String> fileNames, String text) {
    for (String fileName : fileNames) {
      if (text.contains(fileName)) {
        return true;
      }
    }
    return false;
  }
}
