/*
 * Base class for producers that create and recognize PHP test run configurations from an editor or
 * project-view context. Both entry points resolve the context element through findTestElement.
 * That method uses the validator and the subclass's working directory to choose a directory, a
 * test method, or a whole file. setupConfigurationFromContext writes the chosen element into the
 * runner settings as a scope plus a path and, for methods, a name. isConfigurationFromContext
 * compares the same element against existing settings. The validator, the file-to-scope function,
 * the method name provider and the method condition are stored in protected fields shared by all
 * these paths.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Function;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.run.PhpRunConfigurationExtensionsManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestConfigurationProducer<C extends PhpTestRunConfiguration> extends LazyRunConfigurationProducer<C> {
  /**
   * Decides whether an element is a test method; it is used to find the enclosing method and to
   * classify elements in setup and matching.
   */
  protected Condition<PsiElement> myMethodCondition;
  /**
   * Maps a file to the element reported as the configuration source; a null result means the file
   * is not set up as a file-scoped run.
   */
  protected Function<PsiFile, PsiElement> myFileToScopeFunction;
  protected Function<PsiElement, String> myMethodNameProvider;
  protected PhpTestRunnerSettingsValidator myValidator;

  public PhpTestConfigurationProducer(final @NotNull PhpTestRunnerSettingsValidator validator,
                                      final @NotNull Function<PsiFile, PsiElement> fileToScope,
                                      final @NotNull Function<PsiElement, String> methodNameProvider,
                                      final @NotNull Condition<PsiElement> methodCondition) {
    super();
    myValidator = validator;
    myFileToScopeFunction = fileToScope;
    myMethodNameProvider = methodNameProvider;
    myMethodCondition = methodCondition;
  }

  @Override
  protected boolean setupConfigurationFromContext(@NotNull C configuration,
                                                  @NotNull ConfigurationContext context,
                                                  final @NotNull Ref<PsiElement> sourceElement) {
    // A producer disabled for the project never creates a configuration.
    if (!isEnabled(configuration.getProject())) {
      return false;
    }

    final Location location = context.getLocation();
    // Only PSI-backed locations are handled; a null location also fails this instanceof test.
    if (!(location instanceof PsiLocation<?>)) {
      return false;
    }

    final PsiElement originalElement = location.getPsiElement();
    // The working directory is computed from the original element and decides which candidate
    // passes validation.
    PsiElement element = findTestElement(originalElement, getWorkingDirectory(originalElement));

    if (element == null) {
      return false;
    }

    // The settings store paths, so an element without a backing virtual file cannot be turned into
    // a configuration.
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }

    PhpTestRunnerSettings testRunnerSettings = configuration.getSettings().getRunnerSettings();
    // The element may be replaced here, by the scope of a file, or become null when nothing can be
    // set up.
    element = setupConfiguration(testRunnerSettings, element, virtualFile);

    if (element == null) {
      return false;
    }

    // The element returned by setupConfiguration, not the original context element, becomes the
    // configuration's source.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    // Extensions receive the original location after the name and settings have been filled.
    PhpRunConfigurationExtensionsManager.getInstance().extendCreatedConfiguration(configuration, location);
    return true;
  }

  protected @Nullable PsiElement setupConfiguration(final @NotNull PhpTestRunnerSettings testRunnerSettings,
                                                    final @NotNull PsiElement element,
                                                    final @NotNull VirtualFile virtualFile) {
    // Directory scope stores the directory's presentable URL as its path.
    if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Directory);
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
      return element;
    }
    else if (element instanceof PsiFile) {
      // The settings are changed only when the function yields a scope. The returned element is
      // that scope, not the file.
      final PsiElement scope = myFileToScopeFunction.fun((PsiFile)element);
      if (scope != null) {
        testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.File);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
      }
      return scope;
    }
    else if (myMethodCondition.value(element)) {
      String methodName = myMethodNameProvider.fun(element);
      if (StringUtil.isNotEmpty(methodName)) {
        testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Method);
        testRunnerSettings.setMethodName(methodName);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
        return element;
      }
    }

    // Reached for non-method elements and for methods without a name, which makes
    // setupConfigurationFromContext return false.
    return null;
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull C configuration, @NotNull ConfigurationContext context) {
    // Unlike setup, this skips the isEnabled check and accepts any non-null location, not only
    // PsiLocation.
    final Location location = context.getLocation();
    if (location == null) {
      return false;
    }
    final PsiElement originalElement = location.getPsiElement();
    final PsiElement psiElement = findTestElement(originalElement, getWorkingDirectory(originalElement));

    if (psiElement == null) {
      return false;
    }

    final PhpTestRunnerSettings testRunnerSettings = configuration.getSettings().getRunnerSettings();
    return isConfigurationFromContext(testRunnerSettings, psiElement);
  }

  protected boolean isConfigurationFromContext(final @NotNull PhpTestRunnerSettings testRunnerSettings,
                                               final @NotNull PsiElement psiElement) {
    if (psiElement instanceof PsiDirectory) {
      final VirtualFile directory = ((PsiDirectory)psiElement).getVirtualFile();
      final String path = testRunnerSettings.getDirectoryPath();

      // Stored paths are converted to '/' separators before comparison, so a stored
      // "C:\proj\tests" compares as "C:/proj/tests".
      return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Directory &&
             path != null &&
             VfsUtilCore.pathEqualsTo(directory, FileUtil.toSystemIndependentName(path));
    }
    else if (psiElement instanceof PsiFile) {
      // For a PsiFile, getContainingFile is the file itself; a file without a virtual file falls
      // through to false.
      final PsiFile psiFile = psiElement.getContainingFile();
      final VirtualFile virtualFile = psiFile.getVirtualFile();

      if (virtualFile != null) {
        final String filePath = testRunnerSettings.getFilePath();
        return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.File &&
               filePath != null &&
               VfsUtilCore.pathEqualsTo(virtualFile, FileUtil.toSystemIndependentName(filePath));
      }
    }
    else if (myMethodCondition.value(psiElement)) {
      String methodName = myMethodNameProvider.fun(psiElement);
      if (StringUtil.isNotEmpty(methodName)) {
        final PsiFile psiFile = psiElement.getContainingFile();
        final VirtualFile virtualFile = psiFile.getVirtualFile();

        if (virtualFile != null) {
          final String filePath = testRunnerSettings.getFilePath();

          // All four must hold: Method scope, a stored path, the same file path and the same
          // method name.
          return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Method &&
                 filePath != null &&
                 VfsUtilCore.pathEqualsTo(virtualFile, FileUtil.toSystemIndependentName(filePath)) &&
                 StringUtil.equals(methodName, testRunnerSettings.getMethodName());
        }
      }
    }

    return false;
  }

  /**
   * This method is intended to be overridden to determine whether the producer is enabled for the project.
   */
  protected abstract boolean isEnabled(@NotNull Project project);

  /**
   * This method is intended to be overridden to correctly determine the working directory.
   */
  protected abstract @Nullable VirtualFile getWorkingDirectory(@NotNull PsiElement originalElement);

  public @Nullable PsiElement findTestElement(@Nullable PsiElement psiElement, @Nullable VirtualFile workingDirectory) {
    // Either argument missing means no test element, which makes both entry points return false.
    if (psiElement == null || workingDirectory == null) {
      return null;
    }
    else if (psiElement instanceof PsiDirectory) {
      // A directory is used only if the validator accepts it against the working directory.
      return myValidator.isDirectoryValid(((PsiDirectory)psiElement).getVirtualFile(), workingDirectory) == null
             ? psiElement
             : null;
    }
    else {
      // Any non-directory element is judged by its containing file, so the file must pass
      // validation before a method is looked for.
      PsiFile file = psiElement.getContainingFile();
      String result = myValidator.isFileValid(file, workingDirectory);

      if (result == null) {
        // Looks for the element meeting myMethodCondition among the element and its parents.
        PsiElement method = PhpPsiUtil.getParentByCondition(psiElement, false, myMethodCondition);
        String name = myMethodNameProvider.fun(method);

        // The method is preferred when it has a non-empty name that the validator confirms in the
        // file. Otherwise, for example when the caret is outside any test method, the whole file
        // is returned.
        if (StringUtil.isNotEmpty(name) && myValidator.isMethodValid(file, name) == null) {
          return method;
        }

        return file;
      }
      else {
        // The file failed validation, for example because its type is not accepted or it lies
        // outside a required working directory.
        return null;
      }
    }
  }
}
