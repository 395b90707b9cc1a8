/*
 * Builds the command line and test console for PHPUnit and ParaTest runs.
 * fillPhpUnitTestRunnerArguments picks the configuration and bootstrap files and appends the
 * user's runner options and arguments, then calls fillCommandArguments to add test selection for
 * the chosen scope. Method and pattern scopes follow @depends docblock tags and Depends attributes
 * through the PSI, so the prerequisite tests are put into the same --filter regular expression.
 * concatenateTests and collectArgumentsForCommandLine group test patterns by class and join them
 * into one regex alternation. PSI lookups return null in dumb mode, and the filters then fall back
 * to bare names.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService;
import com.jetbrains.php.composer.statistics.ComposerPackageVersion;
import com.jetbrains.php.composer.statistics.ComposerPackageVersionParser;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless holder of static helpers; the private constructor prevents instances.
 */
public final class PhpUnitExecutionUtil {
  private static final Logger LOG = Logger.getInstance(PhpUnitExecutionUtil.class);

  public static final String PHPUNIT_HELPER_SCRIPT_NAME = "phpunit.php";
  public static final String PHPSTORM_BOOTSTRAP_SCRIPT_NAME = "phpstorm_bootstrap.php";

  public static final String PHPUNIT_VERSION = "IDE_PHPUNIT_VERSION";
  public static final String PHPUNIT_HELPER_ENV_CUSTOM_LOADER = "IDE_PHPUNIT_CUSTOM_LOADER";
  public static final String PHPUNIT_HELPER_ENV_PHPUNIT_PHAR = "IDE_PHPUNIT_PHPUNIT_PHAR";
  public static final String PHPUNIT_HELPER_ENV_PHPUNIT_INCLUDE = "IDE_PHPUNIT_PHPUNIT_INCLUDE";

  private static final String DEPENDS_TAG = "@depends";
  private static final String DEPENDS_FQN = "\\PHPUnit\\Framework\\Attributes\\Depends";

  /**
   * Minimum ParaTest version that can take the filter and pattern scopes; requireNonNull makes
   * class initialization fail if the range cannot be parsed.
   */
  private static final @NotNull ComposerPackageVersion PARATEST_FILTER_FIX_VERSION = Objects.requireNonNull(
    ComposerPackageVersionParser.parseVersion(">=6.6.5"));

  private PhpUnitExecutionUtil() {
  }

  /**
   * Both stack-trace filters are put on the properties before the console is built from them, and
   * they share the properties' path mapper with the message filters added later.
   */
  public static ConsoleView createConsole(@NotNull Project project,
                                          @NotNull ProcessHandler processHandler,
                                          @NotNull PhpUnitConsoleProperties properties) {
    PhpPathMapper pathMapper = properties.getPathMapper();
    properties.addStackTraceFilter(new PhpUnitFilter(project, pathMapper));
    properties.addStackTraceFilter(new XdebugCallStackFilter(project, pathMapper));
    ConsoleView testsOutputConsoleView = SMTestRunnerConnectionUtil.createConsole("PhpUnit", properties);
    testsOutputConsoleView.attachToProcess(processHandler);

    PhpExecutionUtil.addMessageFilters(project, testsOutputConsoleView, pathMapper);

    // The console is disposed together with the project's PhpUnitSettingsManager, which ties its
    // lifetime to that service.
    Disposer.register(PhpUnitSettingsManager.getInstance(project), testsOutputConsoleView);

    return testsOutputConsoleView;
  }

  public static @NotNull VirtualFile getPhpUnitHelperScriptFile() throws ExecutionException {
    // When the 'phpunit.script.path' system property is set, it replaces the helper script that is
    // otherwise looked up by name.
    final String phpunitScriptPath = System.getProperty("phpunit.script.path");
    if (phpunitScriptPath != null) {
      final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(phpunitScriptPath);
      LOG.assertTrue(file != null, "Cannot find phpunit script at " + phpunitScriptPath);
      return file;
    }
    return PhpExecutionUtil.getHelperScriptFile(PHPUNIT_HELPER_SCRIPT_NAME);
  }

  /**
   * Adds '--configuration' and the value if the configuration file path is given
   * Otherwise adds '--no-configuration' if the given parameter useParaTest is false
   *
   * @param  configurationFilePath            is absolute PHPUnit configuration file path
   * @param command                           is command line
   * @param useMappingsForConfigurationFile   is true if the configuration file will be passed via path mapper for remote run
   * @param useParaTest                       is true if ParaTest is used as a PHPUnit runner
   */
  public static void fillConfigurationOption(@Nullable String configurationFilePath, @NotNull PhpCommandSettings command,
                                             boolean useMappingsForConfigurationFile, boolean useParaTest) {
    if (StringUtil.isNotEmpty(configurationFilePath)) {
      command.addArgument("--configuration");
      // addPathArgument hands the path to the command for mapping, while addArgument passes the
      // string unchanged.
      if (useMappingsForConfigurationFile) {
        command.addPathArgument(configurationFilePath);
      }
      else {
        command.addArgument(configurationFilePath);
      }
    }
    else if (!useParaTest) {
      command.addArgument("--no-configuration");
    }
  }

  /**
   * Adds nothing when the path is null or empty; otherwise it mirrors the mapping choice made in
   * fillConfigurationOption.
   */
  private static void fillBootstrapOption(@Nullable String bootstrapFilePath, @NotNull PhpCommandSettings command,
                                          boolean useMappingsForBootstrapFile) {
    if (StringUtil.isNotEmpty(bootstrapFilePath)) {
      command.addArgument("--bootstrap");
      if (useMappingsForBootstrapFile) {
        command.addPathArgument(bootstrapFilePath);
      }
      else {
        command.addArgument(bootstrapFilePath);
      }
    }
  }

  public static void fillPhpUnitTestRunnerArguments(@NotNull Project project,
                                                    @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                                    @NotNull List<String> arguments,
                                                    @NotNull PhpCommandSettings command,
                                                    @Nullable PhpUnitSettings phpUnitConfiguration) {
    boolean useParaTest = isUseParaTest(project, testRunnerSettings);

    boolean useLocalConfigurationFile = testRunnerSettings.isUseAlternativeConfigurationFile();
    String configurationFilePath;
    // An alternative configuration file set on the run settings overrides the project-level
    // PHPUnit settings.
    if (useLocalConfigurationFile) {
      configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    }
    else {
      if (phpUnitConfiguration != null && phpUnitConfiguration.isUseConfigurationFile()) {
        configurationFilePath = phpUnitConfiguration.getConfigurationFilePath();

        // The project path is written back into the run settings, so later readers of those
        // settings see the file that was actually used.
        testRunnerSettings.setConfigurationFilePath(configurationFilePath);
      }
      else {
        configurationFilePath = null;
      }
    }

    String bootstrapFilePath = getBootstrapFilePath(project, testRunnerSettings, command, phpUnitConfiguration, configurationFilePath, useParaTest);
    // ParaTest gets --bootstrap before the user options and arguments, while plain PHPUnit gets it
    // after them (see below). Keep the two branches in step when changing the order.
    if (useParaTest) {
      fillBootstrapOption(bootstrapFilePath, command, testRunnerSettings.isUseAlternativeBootstrapFile());
    }

    String testRunnerOptions = testRunnerSettings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(testRunnerOptions)) {
      // ParametersList.parse splits the options string and honours quoting, so an option with
      // spaces inside quotes stays one argument.
      command.addArguments(Arrays.asList(ParametersList.parse(testRunnerOptions)));
    }

    command.addArguments(arguments);

    if (!useParaTest) {
      fillBootstrapOption(bootstrapFilePath, command, testRunnerSettings.isUseAlternativeBootstrapFile());
    }

    // The path is mapped only when it came from the alternative configuration file on the run
    // settings; a path taken from the project settings is passed as is.
    fillConfigurationOption(configurationFilePath, command, useLocalConfigurationFile, useParaTest);

    // Test selection goes last, after all options, so the location arguments end the command.
    fillCommandArguments(project, testRunnerSettings, command);
  }

  /**
   * Priority: the alternative bootstrap on the run settings, then the project bootstrap, then,
   * only for ParaTest with no configuration file, the text of the bundled phpstorm_bootstrap.php
   * helper. If that helper fails to load, the error is logged and null means no --bootstrap is
   * added.
   */
  private static @Nullable String getBootstrapFilePath(@NotNull Project project,
                                                       @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                                       @NotNull PhpCommandSettings command,
                                                       @Nullable PhpUnitSettings phpUnitConfiguration,
                                                       @Nullable String configurationFilePath,
                                                       boolean useParaTest) {
    if (testRunnerSettings.isUseAlternativeBootstrapFile()) {
      return testRunnerSettings.getBootstrapFilePath();
    }
    else if (phpUnitConfiguration != null && phpUnitConfiguration.isUseBootstrapFile()) {
      return phpUnitConfiguration.getBootstrapFilePath();
    }
    else {
      if (useParaTest && StringUtil.isEmpty(configurationFilePath)) {
        try {
          return PhpExecutionUtil.loadHelperScriptAndGetText(project, PHPSTORM_BOOTSTRAP_SCRIPT_NAME, command, PhpUnitExecutionUtil.class);
        }
        catch (ExecutionException e) {
          LOG.error("Failed to load " + PHPSTORM_BOOTSTRAP_SCRIPT_NAME + " script", e);
          return null;
        }
      }
    }
    return null;
  }

  public static void fillCommandArguments(@NotNull Project project,
                                          @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                          @NotNull PhpCommandSettings command) {
    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();

    // The switch has no default, so any other scope value adds no selection arguments.
    switch (scope) {
      case Directory:
        // A null directory becomes an empty path argument.
        command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
        break;
      case Class:
        PhpClass aClass = findClass(project, testRunnerSettings.getFilePath(), testRunnerSettings.getClassName());
        // An unresolved class, for example in dumb mode, falls back to --filter.
        command.addArgument(aClass != null && PhpUnitUtil.isTestSuite(aClass) ? "--testsuite" : "--filter");
        command.addClassFqnArgument(StringUtil.notNullize(testRunnerSettings.getClassName()));
        addFilePathArgument(testRunnerSettings, command);
        break;
      case Method:
        command.addArgument("--filter");
        // For testB in Foo\BarTest that depends on testA, this gives
        // "/(Foo\BarTest::testA|Foo\BarTest::testB)( .*)?$/". The optional " .*" suffix also
        // matches data-set runs such as "testB with data set #0". If the method cannot be found,
        // the value becomes "/::testB( .*)?$/".
        command.addClassFqnArgument("/" + createMethodWithDependenciesFilterArgument(project, testRunnerSettings) + "( .*)?$/");
        addFilePathArgument(testRunnerSettings, command);
        break;
      case Pattern:
        command.addArgument("--filter");
        command.addArgument("/" + createFilterArgument(project, testRunnerSettings.getTestPatterns()) + "$/");
        // A file path wins over a directory; with neither, no location argument is added.
        if (testRunnerSettings.getFilePath() != null) {
          addFilePathArgument(testRunnerSettings, command);
        }
        else if (testRunnerSettings.getDirectoryPath() != null) {
          final String directoryPath = testRunnerSettings.getDirectoryPath();
          command.addPathArgument(directoryPath);
        }
        break;
    }
  }

  /**
   * ParaTest is used only if it is enabled, its path is non-empty, and the current scope and
   * patterns are supported by its version.
   */
  public static boolean isUseParaTest(@NotNull Project project, @NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    return !hasUnsupportedParaTestOptions(project, testRunnerSettings) &&
           testRunnerSettings.isUseParaTest() && StringUtil.isNotEmpty(testRunnerSettings.getParaTestPath());
  }

  public static boolean hasUnsupportedParaTestOptions(@NotNull Project project,
                                                      @NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    // A missing path or unknown version counts as supported. Only a known version below 6.6.5 is
    // checked against the scope.
    if (testRunnerSettings.isUseParaTest() && !StringUtil.isEmpty(testRunnerSettings.getParaTestPath())) {
      VirtualFile paraTestBin = LocalFileSystem.getInstance().findFileByPath(testRunnerSettings.getParaTestPath());
      ComposerPackageVersion version = getParaTestVersion(project, paraTestBin);
      if (version != null && PARATEST_FILTER_FIX_VERSION.isGreaterThan(version)) {
        PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
        // For example, version 6.6.4 with any test pattern selected returns true, so isUseParaTest
        // turns false and the run falls back to plain PHPUnit.
        return !PhpParaTestRunner.SUPPORTED_SCOPES.contains(scope) || !testRunnerSettings.getTestPatterns().isEmpty();
      }
    }
    return false;
  }

  /**
   * Reads the installed brianium/paratest version from the Composer service for the context file.
   * It returns null when there is no service, the package is not installed, or parsing fails.
   */
  public static @Nullable ComposerPackageVersion getParaTestVersion(@NotNull Project project, @Nullable VirtualFile context) {
    ComposerInstalledPackagesService installedPackagesService = ComposerInstalledPackagesService.getInstance(project, context);
    if (installedPackagesService == null) {
      return null;
    }
    String versionStr = installedPackagesService.getCurrentPackageVersion("brianium/paratest");
    if (versionStr == null) {
      return null;
    }
    return ComposerPackageVersionParser.parseVersion(versionStr);
  }

  /**
   * Narrows discovery to one file. For "/p/tests/FooTest.php" it adds "--test-suffix FooTest.php"
   * and then "/p/tests". An empty parent path adds no location, and a null file path gives an
   * empty suffix.
   */
  private static void addFilePathArgument(@NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                          @NotNull PhpCommandSettings command) {
    command.addArgument("--test-suffix");
    command.addArgument(PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getFilePath())));
    String path = PathUtil.getParentPath(StringUtil.notNullize(testRunnerSettings.getFilePath()));
    if (!StringUtil.isEmpty(path)) {
      command.addPathArgument(path);
    }
  }

  private static @NotNull String createFilterArgument(@NotNull Project project, @NotNull List<? extends PhpUnitTestPattern> patterns) {
    // The set starts with the selected patterns and drops any dependency pattern that equals one
    // already present.
    Set<PhpUnitTestPattern> patternsWithDependencies = new HashSet<>(patterns);
    for (PhpUnitTestPattern pattern : patterns) {
      Method method = findMethod(project, pattern.getContainingFileAbsolutePath(), pattern.getClassFqn(), pattern.getMethodName());
      PhpClass containingClass = method != null ? method.getContainingClass() : null;
      if (containingClass != null) {
        Collection<Method> dependencyMethods = collectMethodDependencies(method, containingClass);
        for (Method dependencyMethod : dependencyMethods) {
          // PhpUnitTestPattern.create may return null for a method it cannot describe; such
          // methods are skipped.
          ContainerUtil.addIfNotNull(patternsWithDependencies, PhpUnitTestPattern.create(dependencyMethod));
        }
      }
    }
    return concatenateTests(patternsWithDependencies);
  }

  private static @NotNull String createMethodWithDependenciesFilterArgument(@NotNull Project project,
                                                                            @NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    Method method = findMethod(project, testRunnerSettings.getFilePath(), testRunnerSettings.getClassName(), testRunnerSettings.getMethodName());
    if (method != null) {
      PhpClass testClass = method.getContainingClass();
      if (testClass != null) {
        return createDependenciesMethodNamesArgument(method, testClass);
      }
    }
    // Fallback when the method or its class cannot be resolved: only "::name" with no class
    // prefix.
    return "::" + StringUtil.notNullize(testRunnerSettings.getMethodName());
  }

  public static @Nullable Method findMethod(@NotNull Project project, @Nullable String filePath, @Nullable String classFQN, @Nullable String methodName) {
    // In dumb mode the index is unavailable, so this returns null instead of searching.
    if (!DumbService.isDumb(project)) {
      PhpFile file = ObjectUtils.tryCast(PhpRunUtil.findPsiFile(project, filePath, true), PhpFile.class);
      if (file != null) {
        PhpClass testClass = PhpUnitUtil.findClassByFQNInFile(PhpLangUtil.toFQN(StringUtil.notNullize(classFQN)), file, project);
        if (testClass != null) {
          // Only methods declared in the class itself are found, not inherited ones.
          return testClass.findOwnMethodByName(methodName);
        }
      }
    }
    return null;
  }

  public static @Nullable PhpClass findClass(@NotNull Project project, @Nullable String filePath, @Nullable String classFQN) {
    if (!DumbService.isDumb(project)) {
      PhpFile file = ObjectUtils.tryCast(PhpRunUtil.findPsiFile(project, filePath, true), PhpFile.class);
      if (file != null) {
        return PhpUnitUtil.findClassByFQNInFile(PhpLangUtil.toFQN(StringUtil.notNullize(classFQN)), file, project);
      }
    }
    return null;
  }

  /**
   * Lists the dependencies first and the method last, each with the test class's FQN, for example
   * "(Foo\BarTest::testA|Foo\BarTest::testB)". Dependencies come from a HashSet, so their order
   * can vary.
   */
  private static @NotNull String createDependenciesMethodNamesArgument(@NotNull Method testMethod, @NotNull PhpClass testClass) {
    return
      "(" + StreamEx
        .of(collectMethodDependencies(testMethod, testClass))
        .append(testMethod)
        .map(m -> testClass.getPresentableFQN() + "::" + m.getName())
        .joining("|") +
      ")";
  }

  private static @NotNull Collection<Method> collectMethodDependencies(@NotNull Method testMethod,
                                                                       @NotNull PhpClass testClass) {
    String testNamespace = testClass.getNamespaceName();
    String testClassFQN = testClass.getFQN();

    Deque<Method> dependencies = new ArrayDeque<>();
    dependencies.addLast(testMethod);

    Set<Method> visited = new HashSet<>();
    while (!dependencies.isEmpty()) {
      Method currentMethod = dependencies.pollFirst();
      if (visited.add(currentMethod)) {
        addPhpDocDependencyTestMethods(testClass, currentMethod, testNamespace, testClassFQN, dependencies);
        addAttributeDependencyTestMethods(testClass, currentMethod, dependencies);
      }
    }
    // The start method is removed, even when a cycle leads back to it, so the result holds
    // dependencies only and is empty when there are none.
    visited.remove(testMethod);
    return visited;
  }

  private static void addAttributeDependencyTestMethods(@NotNull PhpClass testClass,
                                                        Method currentMethod,
                                                        Deque<Method> dependencies) {
    for (@NotNull PhpAttribute attribute : currentMethod.getAttributes()) {
      if (DEPENDS_FQN.equals(attribute.getFQN())) {
        for (PhpAttribute.PhpAttributeArgument argument : attribute.getArguments()) {
          PhpNamedElement dependencyElement = argument.getArgument().getNamedElement(currentMethod.getProject());
          // An argument that resolves to a Method is queued as is. Otherwise its unquoted string
          // value, such as 'testA', is looked up among testClass's own methods, and a miss is
          // ignored.
          if (dependencyElement instanceof Method dependencyMethod) {
            dependencies.add(dependencyMethod);
          }
          else {
            Method method = testClass.findOwnMethodByName(StringUtil.unquoteString(argument.getArgument().getValue()));
            ContainerUtil.addIfNotNull(dependencies, method);
          }
        }
      }
    }
  }

  private static void addPhpDocDependencyTestMethods(@NotNull PhpClass testClass,
                                                     Method currentMethod,
                                                     String testNamespace,
                                                     String testClassFQN,
                                                     Deque<Method> dependencies) {
    final PhpDocComment docComment = currentMethod.getDocComment();
    // A method without a doc comment has no tags, so nothing is queued.
    PhpDocTag[] tags = docComment != null ? docComment.getTagElementsByName(DEPENDS_TAG) : PhpDocTag.EMPTY_ARRAY;

    for (PhpDocTag tag : tags) {
      Pair<String, String> dependencyPair = PhpUnitUtil.getClassFqnAndMethodName(PsiTreeUtil.getChildOfType(tag, PhpDocRef.class),
                                                                                 testNamespace);

      String dependencyClassFQN = dependencyPair.getFirst();
      String dependencyMethodName = dependencyPair.getSecond();
      // The dependency is kept only when it names a method and either gives no class or gives this
      // same test class; references to other classes are skipped.
      if (dependencyMethodName != null && (dependencyClassFQN == null ||
                                             PhpLangUtil.compareFQN(dependencyClassFQN, testClassFQN) == 0)) {
        ContainerUtil.addIfNotNull(dependencies, testClass.findOwnMethodByName(dependencyMethodName));
      }
    }
  }

  /**
   * For patterns Foo::testA, Foo::testB and a whole-class pattern for Bar, the result is
   * "(Foo::(testA( .*)?$|testB( .*)?$)|Bar::(.*))", with entry order following the map. A single
   * class is not wrapped in parentheses, and an empty collection gives "".
   */
  public static @NotNull String concatenateTests(@NotNull Collection<? extends PhpUnitTestPattern> testPatterns) {
    final Map<String, Collection<String>> testMap = collectArgumentsForCommandLine(testPatterns);

    int size = testMap.size();
    StringBuilder builder = new StringBuilder(size * 10);
    int added = 0;
    for (Map.Entry<String, Collection<String>> entry : testMap.entrySet()) {
      added++;
      builder.append(entry.getKey());
      // An empty method list means the whole class, so any method name matches.
      if (entry.getValue().isEmpty()) {
        builder.append("::").append("(.*)");
      }
      else if (entry.getValue().size() == 1) {
        builder.append("::").append(entry.getValue().iterator().next());
      }
      else {
        builder.append("::(").append(StringUtil.join(entry.getValue(), "|")).append(")");
      }

      // The separator goes between entries only, never after the last one.
      if (added < size) {
        builder.append("|");
      }
    }
    String testNames = builder.toString();
    if (size > 1) {
      testNames = "(" + testNames + ")";
    }
    return testNames;
  }

  /**
   * Groups patterns by class FQN. A pattern without a method replaces its group with an empty set,
   * meaning the whole class. A method pattern without a data set removes the data-set variants of
   * that method, because its "( .*)?$" form already matches them.
   */
  public static @NotNull Map<String, Collection<String>> collectArgumentsForCommandLine(@NotNull Collection<? extends PhpUnitTestPattern> testPatterns) {
    Map<String, Set<PhpUnitTestPattern>> map =
      StreamEx.of(testPatterns).groupingBy(PhpUnitTestPattern::getClassFqn, Collectors.toSet());

    for (PhpUnitTestPattern pattern : testPatterns) {
      if (StringUtil.isEmpty(pattern.getMethodName())) {
        // An empty set stays empty in later removals, so the whole-class marker survives
        // regardless of pattern order.
        map.put(pattern.getClassFqn(), Collections.emptySet());
      }
      else if (StringUtil.isEmpty(pattern.getDataSet())) {
        map.put(pattern.getClassFqn(), removePatternsWithDataSetsByMethodName(pattern.getMethodName(), map.get(pattern.getClassFqn())));
      }
    }
    // Backslashes in keys are doubled, so "Foo\BarTest" becomes "Foo\\BarTest" and is read
    // literally by the regex. Each method pattern is then formatted for the command line.
    return StreamEx.of(map.keySet())
      .toMap(StringUtil::escapeBackSlashes,
             k -> ContainerUtil.map(map.get(k), PhpUnitExecutionUtil::formatMethodPatternForCommandLine));
  }

  /**
   * Builds a new set without the patterns that have both a data set and the given method name; all
   * others are kept.
   */
  public static @NotNull Set<PhpUnitTestPattern> removePatternsWithDataSetsByMethodName(@NotNull String methodName,
                                                                                        @NotNull Set<PhpUnitTestPattern> patterns) {
    return StreamEx
      .of(patterns)
      .remove(p -> StringUtil.isNotEmpty(p.getDataSet()) && StringUtil.equals(methodName, p.getMethodName()))
      .toSet();
  }


  /**
   * Every caller gets here only with groups whose patterns have method names, because a pattern
   * without a method empties its group.
   */
  private static @NotNull String formatMethodPatternForCommandLine(@NotNull PhpUnitTestPattern pattern) {
    assert StringUtil.isNotEmpty(pattern.getMethodName());

    StringBuilder sb = new StringBuilder();
    sb.append(pattern.getMethodName());

    String dataSet = pattern.getDataSet();

    if (StringUtil.isNotEmpty(dataSet)) {
      sb.append(" with data set ");
      // A data set starting with "#" is used as is. Any other data set is unquoted, regex-escaped
      // and wrapped in double quotes, giving for example testA with data set "my set".
      sb.append(dataSet.startsWith("#") ? dataSet : ("\"" + StringUtil.escapeToRegexp(StringUtil.unquoteString(dataSet)) + "\""));
    }
    else {
      // Without a data set, the name matches alone or followed by any data-set suffix, and the
      // match is anchored at the end.
      sb.append("( .*)?$");
    }
    return sb.toString();
  }
}
