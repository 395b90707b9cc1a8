/*
 * getMockProvider picks the base directory, builds the provider and fills it through setData.
 * After that, the getters answer from the stored fields or from fixed values: no superclass, no
 * interfaces, no abstract methods and the PHP default extension. getProperties turns the stored
 * name and namespace into template properties and adds the defaults for the target directory.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.roots.PhpDirectoryProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The new class data that stands in for the dialog's answers where no dialog can be shown (unit tests): the given
 * name, namespace and file, in the first folder the directory provider suggests for the namespace.
 */
public final class PhpNewClassMockDataProvider implements PhpNewClassDataProvider {
  private final Project myProject;
  private String myClassName;
  /**
   * getTemplateName dereferences this, so setData must run before any getter is used;
   * getMockProvider does this before it returns.
   */
  private ClassCreationType myClassCreationType;
  private String myFileName;
  private String myNamespace;
  private final PsiDirectory myBaseDirectory;

  private PhpNewClassMockDataProvider(@NotNull Project project, @NotNull PsiDirectory baseDirectory) {
    myProject = project;
    myBaseDirectory = baseDirectory;
  }

  @NotNull
  public static PhpNewClassMockDataProvider getMockProvider(@NotNull Project project, @NotNull ClassCreationType classCreationType,
                                                            @NotNull String namespace, @NotNull String className,
                                                            @NotNull String fileName, @NotNull PsiDirectory contextDir,
                                                            @NotNull PhpDirectoryProvider directoryProvider) {
    // Only the first suggestion counts. For example, if the provider suggests ["/p/src/App",
    // "/p/lib/App"], only /p/src/App is looked up.
    List<String> suggested = directoryProvider.suggestDirectories(project, contextDir.getVirtualFile(), namespace);
    // An empty list, or a path that is not on the local file system, gives null here. The provider
    // then falls back to contextDir below.
    VirtualFile suggestedDir = suggested.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(suggested.get(0));
    // A file that exists but is not a directory is expected to give null here too, which again
    // ends in contextDir.
    PsiDirectory baseDirectory = suggestedDir != null ? PsiManager.getInstance(project).findDirectory(suggestedDir) : null;
    PhpNewClassMockDataProvider provider = new PhpNewClassMockDataProvider(project, baseDirectory != null ? baseDirectory : contextDir);
    provider.setData(className, classCreationType, fileName, namespace);
    return provider;
  }

  @Override
  public void setData(String className, ClassCreationType classCreationType, String filename, String namespace) {
    myClassName = className;
    myClassCreationType = classCreationType;
    myFileName = filename;
    myNamespace = namespace;
  }

  @Override
  public @NotNull String getClassName() {
    return myClassName;
  }

  @Override
  public @NotNull String getNamespaceName() {
    return myNamespace;
  }

  @Override
  public @NotNull String getExtension() {
    return PhpFileType.INSTANCE.getDefaultExtension();
  }

  @Override
  public @Nullable String getSuperFqn() {
    return null;
  }

  @Override
  public @NotNull Collection<String> getInterfaceFqnsToImplement() {
    // An immutable empty list, so a caller that tries to add to it fails.
    return List.of();
  }

  @Override
  public boolean canInheritSuperClasses() {
    return false;
  }

  @Override
  public boolean shouldImplementAbstractMethods() {
    return false;
  }

  @Override
  public @NotNull String getTemplateName() {
    return myClassCreationType.getTemplateName();
  }

  @Override
  public @NotNull String getFilePath() {
    // fileName is taken without an extension. "Foo" gives "Foo.php", but "Foo.php" would give
    // "Foo.php.php".
    return myFileName + "." + getExtension();
  }

  @Override
  public @NotNull PsiDirectory getBaseDirectory() {
    return myBaseDirectory;
  }

  @Override
  public @NotNull Properties getProperties(@NotNull PsiDirectory directory) {
    Properties properties = new Properties();
    properties.setProperty("NAME", myClassName);
    // The global namespace is the empty string, and then no NAMESPACE key is set.
    if (!myNamespace.isEmpty()) properties.setProperty("NAMESPACE", myNamespace);
    // This runs after NAME and NAMESPACE are set. The directory passed in may differ from
    // getBaseDirectory.
    PhpFileTemplateUtil.fillDefaultProperties(FileTemplateManager.getInstance(myProject), properties, directory);
    return properties;
  }
}
