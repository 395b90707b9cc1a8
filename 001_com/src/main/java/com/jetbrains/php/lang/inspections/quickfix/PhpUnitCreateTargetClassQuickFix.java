/*
 * Creates the production class that a PHPUnit test class targets, as a new file built from the
 * class file template. applyFix and generatePreview both start from the PhpClass enclosing the
 * problem element. applyFix passes it to createTargetClassFile, which derives the target class
 * name, picks a directory through createFileCreationInfo, refuses to overwrite an existing file,
 * and fills the template with the class name and the test's namespace. For a test under a test
 * source root, directories suggested for its namespace inside non-test source roots are tried
 * before the test's own directory. The myOnTheFly flag decides whether the new file is opened and
 * whether errors are shown.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.PhpDirectoryProvider;

import java.util.List;
import java.util.Properties;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitCreateTargetClassQuickFix extends PhpQuickFixBase {
  /**
   * Shared instances: ON_THE_FLY opens the created file and reports a clash with an existing file,
   * while BATCH_MODE does neither.
   */
  public static final PhpUnitCreateTargetClassQuickFix ON_THE_FLY = new PhpUnitCreateTargetClassQuickFix(true);
  public static final PhpUnitCreateTargetClassQuickFix BATCH_MODE = new PhpUnitCreateTargetClassQuickFix(false);
  protected boolean myOnTheFly;

  protected PhpUnitCreateTargetClassQuickFix(boolean onTheFly) {
    myOnTheFly = onTheFly;
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("php.unit.create.target.class.quick.fix.family.name");
  }

  /**
   * Command name passed to createClassInSeparateFile; subclasses override it so the created class
   * is labelled as their own action.
   */
  protected @NotNull @Nls String getActionName() {
    return PhpBundle.message("create.target.class.quick.fix");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PhpClass testClass = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, PhpClass.class);
    PsiFile file = createTargetClassFile(project, testClass, descriptor);
    // file is null when no target name could be derived, no directory passed validation, or the
    // file already exists; in those cases nothing is opened.
    if (file != null && myOnTheFly) {
      PhpCodeUtil.openRelatedFile(project, file);
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PhpClass testClass = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, PhpClass.class);
    // The preview only describes the class to be created; no directory lookup or file creation
    // happens here.
    return new IntentionPreviewInfo.Html(
      PhpBundle.message("creates.new.class.0.in.a.separate.file", PhpUnitTestDescriptor.getTargetClassName(testClass)));
  }

  protected @Nullable PsiFile createTargetClassFile(
    @NotNull Project project,
    @Nullable PhpClass testClass,
    @NotNull ProblemDescriptor descriptor) {
    String targetClassName = PhpUnitTestDescriptor.getTargetClassName(testClass);
    if (targetClassName == null) {
      return null;
    }
    // The file is named after the class, e.g. a target name Foo gives Foo plus the PHP file type's
    // default extension.
    String targetClassFileName = targetClassName + "." + PhpFileType.INSTANCE.getDefaultExtension();

    PhpFileCreationInfo creationInfo = createFileCreationInfo(project, testClass, targetClassFileName);

    if (creationInfo == null) {
      return null;
    }
    // Only the chosen base directory is checked; an existing file of that name aborts the fix
    // instead of being overwritten.
    VirtualFile virtualFile = creationInfo.getBaseDirectory().getVirtualFile().findChild(targetClassFileName);
    if (virtualFile != null) {
      if (myOnTheFly) {
        showErrorMessage(project, PhpBundle.message("quickfix.phpunit.create.target.class.error.filename.exists", targetClassFileName),
                         descriptor.getStartElement());
      }
      return null;
    }

    // The namespace comes from the test class, so the new class gets the same namespace as its
    // test; the relative path and base directory come from the chosen creation info.
    return PhpCreateClassQuickFix.createClassInSeparateFile(project,
                                                            getProperties(project, targetClassName, PhpLangUtil.toName(
                                                              testClass.getNamespaceName())),
                                                            creationInfo.getRelativePath(),
                                                            creationInfo.getBaseDirectory(),
                                                            getActionName(),
                                                            ClassCreationType.CLASS.getTemplateName());
  }

  private static @Nullable PhpFileCreationInfo createFileCreationInfo(@NotNull Project project,
                                                                     @NotNull PhpClass testClass,
                                                                     @NotNull String targetClassFileName) {
    String testClassDirectoryPath = testClass.getContainingFile().getContainingDirectory().getVirtualFile().getPath();
    // The test's own directory is the fallback, and it is itself null when that path fails
    // validation.
    PhpFileCreationInfo defaultCreateInfo = createFileCreationInfo(project, testClassDirectoryPath, targetClassFileName);
    boolean isInTestSourceContent =
      ProjectRootManager.getInstance(project).getFileIndex().isInTestSourceContent(testClass.getContainingFile().getVirtualFile());
    // Tests outside test roots simply get the target class placed beside them.
    if (!isInTestSourceContent) {
      return defaultCreateInfo;
    }
    // For tests under a test root, prefer a matching location in a production source root
    return StreamEx.of(getSuggestedPaths(project, testClass.getNamespaceName()))
      .map(path -> createFileCreationInfo(project, path, targetClassFileName))
      .nonNull()
      .findAny()
      .orElse(defaultCreateInfo);
  }

  private static @Nullable PhpFileCreationInfo createFileCreationInfo(@NotNull Project project,
                                                                     @NotNull String path,
                                                                     @NotNull String targetClassFileName) {
    try {
      // A path that fails validation yields null, so the stream in the caller can drop it with
      // nonNull instead of handling the exception.
      return PhpFileCreationInfo.generateConfiguration(project, path, targetClassFileName);
    }
    catch (PhpFilePathValidationException e) {
      return null;
    }
  }

  private static @NotNull List<String> getSuggestedPaths(@NotNull Project project, @NotNull String namespaceName) {
    ProjectRootManager rootManager = ProjectRootManager.getInstance(project);
    ProjectFileIndex index = rootManager.getFileIndex();
    PhpDirectoryProvider provider = PhpDirectoryByPsrProvider.getSourceRootProvide();
    // Only non-test source roots are scanned; each may yield several directories for the namespace
    // from the PSR directory provider, and every path is made canonical before it is validated.
    return StreamEx.of(rootManager.getContentSourceRoots())
      .filter(dir -> !index.isInTestSourceContent(dir))
      .flatMap(dir -> provider.suggestDirectories(project, dir, namespaceName).stream())
      .map(path -> FileUtil.toCanonicalPath(path)).toList();
  }

  private static @NotNull Properties getProperties(@NotNull Project project,
                                                  @NotNull String className,
                                                  @NotNull String namespaceName) {
    FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
    Properties properties = templateManager.getDefaultProperties();
    // NAME is always set, but NAMESPACE is only set for a non-empty namespace, so for the global
    // namespace that key keeps whatever the template defaults gave it.
    properties.setProperty("NAME", className);
    if (!StringUtil.isEmpty(namespaceName)) {
      properties.setProperty("NAMESPACE", namespaceName);
    }
    return properties;
  }
}
