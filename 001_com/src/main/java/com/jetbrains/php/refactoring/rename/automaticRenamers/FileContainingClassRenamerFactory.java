/*
 * Offers, when a PHP file is renamed, to rename the single class it holds, that class's direct
 * subclasses and their files. It applies only to files that pass isFilePSR, and the option lives
 * in PhpRefactoringSettings. ClassContainingRenamer collects the elements in its constructor. It
 * filters usages of the collected file names the same way the inheritor renamer does. Both
 * renamers share the name conversions defined here, which drop an extension for comparison and
 * restore each element's own extension afterwards.
 */
package com.jetbrains.php.refactoring.rename.automaticRenamers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.rename.UnresolvableCollisionUsageInfo;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

import static com.jetbrains.php.refactoring.rename.automaticRenamers.ClassInheritorsRenamerFactory.containsFileNames;

public final class FileContainingClassRenamerFactory implements AutomaticRenamerFactory {
  @Override
  public boolean isApplicable(@NotNull PsiElement element) {
    if (element instanceof PhpFile && isFilePSR((PhpFile)element)) return true;
    return false;
  }

  static public boolean isFilePSR(PhpFile containingFile) {
    final List<? extends PhpNamedElement> classes = getClasses(containingFile);
    // Only PhpClass definitions are counted. The file qualifies with exactly one class whose name
    // matches the file name without extension, ignoring case, so User.php holding class user
    // passes, while a file with two classes fails.
    if (classes.size() == 1) {
      final PhpClass phpClass = (PhpClass)classes.get(0);
      final String className = phpClass.getName();
      if (className.equalsIgnoreCase(PhpNameUtil.getNameWithoutExtension(containingFile.getName()))) return true;
    }
    return false;
  }

  public static @Unmodifiable List<? extends PhpNamedElement> getClasses(PhpFile containingFile) {
    // Keeps the top-level definitions that are classes; the result is unmodifiable.
    return ContainerUtil.filter(containingFile.getTopLevelDefs().values(), def -> def instanceof PhpClass);
  }

  @Nullable
  @Override
  public @Nls String getOptionName() {
    return PhpBundle.message("refactoring.rename.automatic.renamer.class.name");
  }

  @Override
  public boolean isEnabled() {
    return PhpRefactoringSettings.getInstance().RENAME_CLASS_IN_FILE;
  }

  @Override
  public void setEnabled(boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_CLASS_IN_FILE = enabled;
  }

  @NotNull
  @Override
  public AutomaticRenamer createRenamer(PsiElement element, String newName, Collection<UsageInfo> usages) {
    return new ClassContainingRenamer((PhpFile)element, newName);
  }

  @NotNull
  public static String nameToCanonicalName(@NonNls String name) {
    return PhpNameUtil.getNameWithoutExtension(name);
  }

  public static String canonicalNameToName(@NonNls String canonicalName, PsiNamedElement namedElement) {
    final String name = namedElement.getName();
    // The element must have a name; with assertions enabled a null name fails here.
    assert name != null;
    final String ext = PhpNameUtil.getExtension(name);
    // The extension comes from the element's current name, so each file keeps its own extension.
    // When that extension is empty, the canonical name is returned unchanged.
    if (!ext.isEmpty()) return PhpNameUtil.getFullFileName(canonicalName, ext);
    return canonicalName;
  }

  private static class ClassContainingRenamer extends AutomaticRenamer {
    /**
     * Starts with the renamed file's name and gains each queued subclass file name; findUsages
     * filters on these.
     */
    List<String> myFileNames = new ArrayList<String>();

    ClassContainingRenamer(PhpFile containingFile, String newName) {
      super();
      myFileNames.add(containingFile.getName());
      final List<? extends PhpNamedElement> classes = getClasses(containingFile);
      // With zero or several classes no elements are queued, though the file name is still
      // recorded.
      if (classes.size() != 1) return;
      final PhpClass clazz = (PhpClass)classes.get(0);
      final String className = clazz.getName();
      if (shouldAutoRenameClasses(containingFile, newName, className)) {

        myElements.add(clazz);

        // As in the inheritor renamer, only direct subclasses are gathered, and a subclass's file
        // is added only if it passes isFilePSR.
        final Collection<PhpClass> subclasses = PhpIndex.getInstance(containingFile.getProject()).getDirectSubclasses(clazz.getFQN());
        for (PhpClass phpClass : subclasses) {
          final PsiFile containingFileIt = phpClass.getContainingFile();
          if (containingFileIt instanceof PhpFile && isFilePSR((PhpFile)containingFileIt)) {
            myElements.add(containingFileIt);
            myFileNames.add(containingFileIt.getName());
          }

          if (!phpClass.isAnonymous()) {
            myElements.add(phpClass);
          }
        }

        // Unlike the inheritor renamer, suggestions start from the old and new file names, which
        // pass through the canonical-name overrides that strip extensions.
        suggestAllNames(containingFile.getName(), newName);
      }
    }

    @Override
    public @Nls String getDialogTitle() {
      return PhpBundle.message("refactoring.rename.automatic.renamer.class.dialog.title");
    }

    @Override
    public @Nls String getDialogDescription() {
      return PhpBundle.message("refactoring.rename.automatic.renamer.class.dialog.description");
    }

    @Override
    public String entityName() {
      return PhpBundle.message("refactoring.rename.automatic.renamer.class.entity.name");
    }

    @Override
    public boolean isSelectedByDefault() {
      return true;
    }

    @Override
    public void findUsages(List<UsageInfo> result, boolean searchInStringsAndComments, boolean searchInNonJavaFiles, List<? super UnresolvableCollisionUsageInfo> unresolvedUsages, Map<PsiElement, String> coveredUsages) {
      super.findUsages(result, searchInStringsAndComments, searchInNonJavaFiles, unresolvedUsages, coveredUsages);
      // Same filter as in ClassInheritorsAndFilesRenamer: non-code usages that reference a PhpFile
      // and whose text contains a collected file name are removed.
      result.removeIf(i -> {
        final PsiElement element = i.getElement();
        return element != null && containsFileNames(myFileNames, element.getText()) && i instanceof NonCodeUsageInfo && ((NonCodeUsageInfo)i).getReferencedElement() instanceof PhpFile;
      });
    }

    @Override
    protected String nameToCanonicalName(@NonNls String name, PsiNamedElement namedElement) {
      return FileContainingClassRenamerFactory.nameToCanonicalName(name);
    }

    @Override
    protected String canonicalNameToName(@NonNls String canonicalName, PsiNamedElement namedElement) {
      return FileContainingClassRenamerFactory.canonicalNameToName(canonicalName, namedElement);
    }
  }

  static private boolean shouldAutoRenameClasses(PhpFile containingFile,
                                                 String newName,
                                                 String className) {
    final String fileName = containingFile.getName();
    // Stricter than isFilePSR: the class name must equal the file's base name case-sensitively, so
    // user.php holding class User passes isFilePSR but nothing is queued. The new base name must
    // also be a valid class name.
    return className.equals(PhpNameUtil.getNameWithoutExtension(fileName)) &&
           PhpNameUtil.isValidClassName(PhpNameUtil.getNameWithoutExtension(newName));
  }
}
