package com.jetbrains.php.refactoring.extractClass;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.intellij.psi.codeStyle.CodeStyleManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the extract class refactorings: the new class (its name and namespace), made in a file of its own where the
 * dialog put it, into which the chosen code then moves.
 */
public abstract class PhpExtractClassBaseProcessor extends PhpBaseRefactoringProcessor {
  protected final @NotNull String myTargetClassName;
  protected final @NotNull String myNamespaceName;
  protected final @NotNull PhpFileCreationInfo myFileCreationInfo;
  /** The class made by {@link #tryToCreateClass()}; null before. */
  protected @Nullable PhpClass myTargetClass;

  protected PhpExtractClassBaseProcessor(@NotNull Project project, @NotNull String className, @NotNull String namespace,
                                         @NotNull PhpFileCreationInfo fileCreationInfo) {
    super(project);
    myTargetClassName = className;
    myNamespaceName = namespace;
    myFileCreationInfo = fileCreationInfo;
  }

  /** Makes the file of the new, empty class; false (nothing made) when the file cannot be made. */
  protected boolean tryToCreateClass() {
    // The global namespace writes no namespace statement. Any other namespace gets one, followed
    // by a blank line, before the class. For example, class Foo in the global namespace is written
    // as "class Foo\n{\n}\n".
    String namespace = PhpLangUtil.isGlobalNamespaceName(myNamespaceName) ? "" : "namespace " + PhpLangUtil.toName(myNamespaceName) + ";\n\n";
    PsiFile file = PhpFileCreator.createPhpFile(myProject, myFileCreationInfo.getBaseDirectory(), myFileCreationInfo.getRelativePath(),
                                                namespace + "class " + myTargetClassName + "\n{\n}\n");
    // A result that is not a PHP file, null included, means no class was made.
    if (!(file instanceof PhpFile phpFile)) return false;
    // The new class is looked up again by name in the file just made, compared as PHP class names.
    myTargetClass = PhpPsiUtil.findClass(phpFile, aClass -> PhpLangUtil.equalsClassNames(aClass.getName(), myTargetClassName));
    return myTargetClass != null;
  }

  /** Formats the new class's file and opens it at the class. */
  protected void reformatCreatedFileAndNavigate() {
    // Nothing to do when no class was made.
    if (myTargetClass == null) return;
    // The whole file is reformatted, since it was written from bare template text.
    CodeStyleManager.getInstance(myProject).reformat(myTargetClass.getContainingFile());
    PhpCodeUtil.openRelatedFile(myProject, myTargetClass);
  }

  @Override
  protected @NotNull String getCommandName() {
    return PhpBundle.message("refactoring.extract.class.name");
  }
}
