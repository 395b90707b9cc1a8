/*
 * Builds a rerun for the PHPUnit tests that failed in a finished run. getRunProfile turns the
 * failed leaf test proxies into PhpUnitTestPattern entries, grouped by class name. It wraps them,
 * together with the original local run configuration, in a PhpUnitRerunProfile. When that profile
 * is started, getState checks the original configuration's targets. It then runs a command built
 * from settings whose scope is switched to Pattern and whose patterns are the failed tests.
 */
package com.jetbrains.php.phpunit.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.phpunit.PhpUnitConsoleProperties;
import com.jetbrains.php.phpunit.PhpUnitExecutionUtil;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.phpunit.PhpUnitRunConfigurationSettings;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitTestPattern;
import com.jetbrains.php.phpunit.PhpUnitTestRunnerSettings;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationHolder;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitRerunFailedTestsAction extends AbstractRerunFailedTestsAction {
  private static final Logger LOG = Logger.getInstance(PhpUnitRerunFailedTestsAction.class);

  /**
   * Name of a leaf node that stands for a PHPUnit warning rather than a real test method; such
   * leaves become regex patterns that match every variation of their parent.
   */
  private static final String FAKE_TEST_NAME = "Warning";

  /**
   * Separator PHPUnit puts between a method name and its data-provider case, e.g. "testAdd with
   * data set #1"; getFailedTestPatterns splits names on it.
   */
  @SuppressWarnings("SpellCheckingInspection")
  public static final String WITH_DATA_SET = " with data set ";

  public PhpUnitRerunFailedTestsAction(@NotNull ComponentContainer componentContainer,
                                       PhpUnitConsoleProperties consoleProperties) {
    super(componentContainer);
    // Registers the console properties that getRunProfile and getFailedTestPatterns later read
    // back as myConsoleProperties for the configuration and the search scope.
    init(consoleProperties);
  }

  @Nullable
  @Override
  protected MyRunProfile getRunProfile(@NotNull ExecutionEnvironment environment) {
    RunProfile configuration = myConsoleProperties.getConfiguration();
    if (configuration instanceof PhpUnitLocalRunConfiguration) {
      PhpUnitLocalRunConfiguration phpRunConfiguration = (PhpUnitLocalRunConfiguration)configuration;
      // The failed tests are collected when the profile is created, so the profile holds the list
      // as it was at that moment.
      return new PhpUnitRerunProfile(phpRunConfiguration, getFailedTestPatterns(phpRunConfiguration.getProject()));
    }
    // Any other configuration type cannot be rerun here; returning null leaves the action without
    // a profile to start.
    LOG.warn("Expected PHPUnit run-configuration type, got: " + configuration.getClass());
    return null;
  }

  @NotNull
  private List<PhpUnitTestPattern> getFailedTestPatterns(@NotNull Project project) {
    List<AbstractTestProxy> failedTests = getFailedTests(project);
    Map<String, List<PhpUnitTestPattern>> result = new HashMap<>();
    for (AbstractTestProxy testProxy : failedTests) {
      // A pattern is built only from leaf nodes, and each leaf needs a parent to supply its class
      // or method name.
      if (!testProxy.isLeaf()) {
        continue;
      }
      AbstractTestProxy parent = testProxy.getParent();
      if (parent == null) {
        continue;
      }
      String testName = testProxy.getName();
      String className;
      String methodName;

      boolean isFakeWarningTest = StringUtil.equals(testName, FAKE_TEST_NAME);
      // Reserves the "Warning" key with an empty list, once; that empty list flattens to nothing
      // in the result.
      if (isFakeWarningTest && !result.containsKey(FAKE_TEST_NAME)) {
        result.put(FAKE_TEST_NAME, ContainerUtil.emptyList());
      }

      // The parent's PSI element decides the shape of the pattern; a Method parent means the leaf
      // is a data-set variation under a method node.
      Location parentLocation = parent.getLocation(project, myConsoleProperties.getScope());
      PsiElement element = parentLocation != null ? parentLocation.getPsiElement() : null;
      if (element == null) {
        LOG.warn("Element is null for test location");
      }
      // Without a resolved element the pattern still gets built, but with an empty file path.
      String testFilePath = element != null ? element.getContainingFile().getVirtualFile().getPath() : "";
      // Example: leaf "testAdd with data set #1" under method node "testAdd" under class node
      // "MathTest" gives class "MathTest" and that full leaf name as the method, which is split
      // below. A "Warning" leaf there gives method "testAdd(.*)?" instead.
      if (element instanceof Method) {
        AbstractTestProxy grandParent = parent.getParent();
        className = grandParent.getName();
        methodName = isFakeWarningTest ? parent.getName() + "(.*)?" : testName;
        // if the method is the only child of class proxy, its variations can be run separately, however we do not know how many and
        // what data-sets it had, so we use regex
      }
      else if (parent.getChildren().size() == 1 && isFakeWarningTest) {
        // When "Warning" is the parent's only child, no method name is available, so the class is
        // matched by regex alone: parent "MathTest" gives class "MathTest(.*)?" and an empty
        // method.
        methodName = "";
        className = parent.getName() + "(.*)?";
      }
      else {
        // Default case: the parent is taken as the class and the leaf's own name as the method.
        className = parent.getName();
        methodName = testName;
      }
      String dataSet = null;
      // data set case
      if (methodName.contains(WITH_DATA_SET)) {
        List<String> methodNameAndDataSet = StringUtil.split(methodName, WITH_DATA_SET);
        if (methodNameAndDataSet.size() >= 2) {
          methodName = methodNameAndDataSet.get(0);
          dataSet = methodNameAndDataSet.get(1);
        }
        else {
          // With fewer than two pieces, the full name stays as the method and no data set is set.
          LOG.warn("Invalid PHPUnit test name: " + methodName);
        }
      }
      // Escaping happens after the split, so only the method part is changed and the data set is
      // passed on as read.
      methodName = StringUtil.escapeBackSlashes(methodName);
      PhpUnitTestPattern pattern = new PhpUnitTestPattern(className, methodName, testFilePath, dataSet);
      // Empty method names produce a class-level pattern only when the class key is not yet taken.
      // A later named method of the same class is then appended to that list.
      if (StringUtil.isEmpty(methodName)) {
        if (!result.containsKey(className)) {
          result.put(className, List.of(pattern));
        }
      }
      else {
        if (!result.containsKey(className)) {
          result.put(className, List.of(pattern));
        }
        else {
          // ContainerUtil.concat builds a new list instead of adding in place, because the first
          // value stored for a key is an immutable List.of.
          result.put(className, ContainerUtil.concat(result.get(className), Collections.singletonList(pattern)));
        }
      }
    }

    // Each class key holds its patterns. A class seen only through a fake
    // warning with no method name contributes a class-level pattern here.
    return ContainerUtil.flatten(result.values());
  }

  /**
   * Run profile for the rerun; it keeps the original configuration as its peer, together with the
   * failed-test patterns computed when the action ran.
   */
  public static class PhpUnitRerunProfile extends MyRunProfile implements PhpRunConfigurationHolder<PhpUnitRunConfigurationSettings> {
    private final List<PhpUnitTestPattern> myFailedTests;

    public List<PhpUnitTestPattern> getFailedTests() {
      return myFailedTests;
    }

    public PhpUnitRerunProfile(RunConfigurationBase configuration, @NotNull List<PhpUnitTestPattern> failedTests) {
      super(configuration);
      myFailedTests = failedTests;
    }

    @Nullable
    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
      // The peer is cast without a check, since getRunProfile only creates this profile for a
      // PhpUnitLocalRunConfiguration.
      PhpUnitLocalRunConfiguration runConfiguration = (PhpUnitLocalRunConfiguration)getPeer();
      PhpInterpreter interpreter = runConfiguration.getInterpreter();
      // Without an interpreter no command can be built, so starting the profile fails with an
      // ExecutionException.
      if (interpreter == null) {
        throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
      }

      @SuppressWarnings("UnnecessaryLocalVariable") Map<String, String> envParameters = Collections.emptyMap();
      // The command gets no extra environment entries and starts from an empty argument list; the
      // test selection comes from the rewritten settings.
      List<String> arguments = new SmartList<>();
      PhpUnitRunConfigurationSettings settings = getSettings();
      // getSettings supplies the Pattern-scope copy carrying the failed tests, not the stored
      // configuration settings.
      PhpCommandSettings command = runConfiguration.createCommand(interpreter, settings, envParameters, arguments, false);

      // Validation looks at the stored configuration's original scope, so a rerun is refused when
      // the directory, file or configuration file it pointed to can no longer be found.
      @NlsContexts.NotificationContent String error = validate(runConfiguration, interpreter.getName(), command.isRemote(), command.getWorkingDirectory());
      if (StringUtil.isNotEmpty(error)) {
        String title = PhpBundle.message("phpunit.can.not.rerun.failed.tests.title");
        PhpUnitUtil.NOTIFICATION_GROUP.createNotification(title, error, NotificationType.ERROR).notify(getProject());
        // Returning null after the error notification means nothing is started.
        return null;
      }

      // Unsupported ParaTest options only raise a notification; the rerun still goes ahead.
      if (PhpUnitExecutionUtil.hasUnsupportedParaTestOptions(getProject(), settings.getTestRunnerSettings())) {
        runConfiguration.showParaTestUnsupportedOptionNotification(false);
      }

      return runConfiguration.getState(environment, command);
    }

    /**
     * Returns a localized error naming the missing input for the original scope, or null when the
     * input is present; each scope checks only the paths it uses.
     */
    @NlsContexts.NotificationContent
    private String validate(@NotNull PhpUnitLocalRunConfiguration runConfiguration,
                            String interpreterName,
                            boolean isRemote,
                            String workingDirectory) {
      PhpUnitRunConfigurationSettings oldSettings = runConfiguration.getSettings();
      PhpUnitTestRunnerSettings testRunnerSettings = oldSettings.getTestRunnerSettings();
      PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
      Project project = getProject();
      if (scope == PhpUnitTestRunnerSettings.Scope.Directory) {
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory");
        }
      }
      else if (scope == PhpUnitTestRunnerSettings.Scope.XML) {
        if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
          VirtualFile file = PhpRunUtil.findFile(testRunnerSettings.getConfigurationFilePath());
          if (file == null) {
            return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file");
          }
        }
        else {
          // Without an alternative file, the PHPUnit settings for this interpreter are looked up
          // with the working directory as context, and they must have a configuration file
          // enabled.
          VirtualFile locationContext = PhpRunUtil.findDirectory(workingDirectory);
          PhpUnitSettings phpUnitSettings =
            PhpUnitLocalRunConfiguration.getOrCreateOnTheFlySettings(project, interpreterName, isRemote, locationContext);
          if (phpUnitSettings == null || !phpUnitSettings.isUseConfigurationFile()) {
            return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file");
          }
        }
      }
      else if (scope == PhpUnitTestRunnerSettings.Scope.Pattern) {
        // A Pattern scope passes when either its directory or its file still exists.
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null &&
            PhpRunUtil.findFile(testRunnerSettings.getFilePath()) == null) {
          return PhpBundle.message("validation.value.is.not.specified.or.invalid", "File/Directory");
        }
      }
      else {
        // Every remaining scope is file based and needs its file to exist.
        VirtualFile file = PhpRunUtil.findFile(testRunnerSettings.getFilePath());
        if (file == null) {
          return PhpBundle.message("validation.value.is.not.specified.or.invalid", "File");
        }
      }
      return null;
    }

    @NotNull
    @Override
    public PhpRunConfiguration<PhpUnitRunConfigurationSettings> getRunConfiguration() {
      // Unchecked cast of the same peer that getState uses.
      return (PhpRunConfiguration<PhpUnitRunConfigurationSettings>)getPeer();
    }

    @NotNull
    @Override
    public PhpUnitRunConfigurationSettings getSettings() {
      // Starts from a clone of the configuration's settings and rewrites that clone for the rerun.
      PhpUnitLocalRunConfiguration runConfiguration = (PhpUnitLocalRunConfiguration)getPeer();
      PhpUnitRunConfigurationSettings settings = runConfiguration.getSettings().clone();
      PhpUnitTestRunnerSettings runnerSettings = settings.getTestRunnerSettings();
      PhpUnitTestRunnerSettings.Scope scope = runnerSettings.getScope();
      // Paths the original scope does not use are cleared before the scope becomes Pattern. XML
      // keeps neither path, Directory keeps its directory, a file-based scope keeps its file, and
      // Pattern keeps both.
      if (scope == PhpUnitTestRunnerSettings.Scope.XML) {
        runnerSettings.setFilePath(null);
        runnerSettings.setDirectoryPath(null);
      }
      else if (scope == PhpUnitTestRunnerSettings.Scope.Directory) {
        runnerSettings.setFilePath(null);
      }
      else if (scope != PhpUnitTestRunnerSettings.Scope.Pattern) {
        runnerSettings.setDirectoryPath(null);
      }
      // Forcing Pattern scope, with myFailedTests as its patterns, is what narrows the run to the
      // failed tests.
      runnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Pattern);
      runnerSettings.setTestPatterns(myFailedTests);
      return settings;
    }
  }
}
