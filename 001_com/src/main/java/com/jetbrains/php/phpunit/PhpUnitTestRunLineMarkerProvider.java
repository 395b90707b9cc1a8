package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.lineMarker.ExecutorAction;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitTestRunLineMarkerProvider extends RunLineMarkerContributor {
  @Override
  public @Nullable Info getInfo(@NotNull PsiElement leaf) {
    if (PhpPsiUtil.isOfType(leaf, PhpTokenTypes.IDENTIFIER)) {
      PhpNamedElement element = ObjectUtils.tryCast(leaf.getParent(), PhpNamedElement.class);
      // Only the identifier that names the element itself qualifies, so each class or method gets
      // one marker rather than one on every identifier inside it.
      if (element != null && element.getNameIdentifier() == leaf) {
        if (element instanceof PhpClass && PhpUnitUtil.isRunnableTestClass((PhpClass)element)) {
          return getInfo(getLocationHint((PhpClass)element), leaf.getProject(), true);
        }
        else if (element instanceof Method && PhpUnitUtil.isTestMethod((Method)element)) {
          PhpClass containingClass = ((Method)element).getContainingClass();
          if (containingClass != null) {
            return getInfo(getLocationHint(containingClass, (Method)element), leaf.getProject(), false);
          }
        }
      }
    }

    // Leaves that are not test names reach this point; a data set found from a data provider gets
    // its own marker. The cast assumes the location's PSI element is a Method.
    PhpMethodLocation dataSet = PhpUnitRuntimeConfigurationProducer.getDataSetFromDataProvider(leaf);
    if (dataSet != null) {
      Method dataProvider = (Method)dataSet.getPsiElement();
      return getInfo(getLocationHint(dataSet.getContainingClass(), dataProvider, dataSet.getDataSet()),
                     dataProvider.getProject(),
                     false);
    }

    return null;
  }

  @NotNull
  private static Info getInfo(String url, Project project, boolean isClass) {
    // Every marker gets the same executor actions and tooltip; only the icon depends on the hint
    // and on whether it names a class.
    return new Info(getTestStateIcon(url, project, isClass), ExecutorAction.getActions(), RUN_TEST_TOOLTIP_PROVIDER);
  }

  @NotNull
  private static String getLocationHint(@NotNull PhpClass phpClass) {
    return getLocationHint(phpClass.getContainingFile()) + "::" + phpClass.getFQN();
  }

  @NotNull
  private static String getLocationHint(@NotNull PsiFile psiFile) {
    return "php_qn://" + getFilePathDeploymentAware(psiFile.getContainingFile());
  }

  @NotNull
  public static String getFilePathDeploymentAware(@NotNull PsiFile psiFile) {
    String localPath = psiFile.getVirtualFile().getPath();
    PhpCommandLinePathProcessor remoteMapper = createPathMapper(psiFile.getProject());
    // A path the mapper cannot handle is returned unchanged, so the hint falls back to the local
    // path.
    return remoteMapper.canProcess(localPath) ? remoteMapper.process(localPath) : localPath;
  }

  @NotNull
  public static PhpCommandLinePathProcessor createPathMapper(@NotNull Project project) {
    PhpSdkAdditionalData additionalData = null;
    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    // Additional data is taken only for a remote interpreter; a missing or local interpreter
    // leaves it null and selects the LOCAL processor.
    if (interpreter != null && interpreter.isRemote()) {
      additionalData = interpreter.getPhpSdkAdditionalData();
    }
    final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    try {
      PhpCommandLinePathProcessor processor = manager != null && additionalData != null ?
                                              manager.createPathMapper(project, additionalData) :
                                              PhpCommandLinePathProcessor.LOCAL;
      return processor;
    }
    catch (ExecutionException e) {
      // A failure while building the remote mapper is swallowed, so hints are still produced, with
      // local paths.
      return PhpCommandLinePathProcessor.LOCAL;
    }
  }

  @NotNull
  static String getLocationHint(@NotNull PhpClass containingClass, @NotNull Method method) {
    return getLocationHint(containingClass) + "::" + method.getName();
  }

  @NotNull
  static String getLocationHint(@NotNull PhpClass containingClass, @NotNull Method method, String datasetName) {
    // With a data set named "positive" the hint ends in "::testSum with data set positive".
    return getLocationHint(containingClass) + "::" + method.getName() + " with data set " + datasetName;
  }
}
