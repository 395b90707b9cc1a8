package com.jetbrains.php.phpunit;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes PHPUnit run configurations from a place in the code (a test method, a test class or its file, a folder of tests),
 * and tells what they are made with: the ParaTest runner Composer installed for the code at a place, and the data sets of
 * data providers as PHPUnit names them (a string key by its value, any other entry as #index).
 */
public final class PhpUnitRuntimeConfigurationProducer extends LazyRunConfigurationProducer<PhpUnitLocalRunConfiguration> {
  /**
   * The path is taken relative to Composer's vendor folder, where Composer links package
   * executables under bin.
   */
  private static final String PARATEST_BINARY = "bin/paratest";

  @Override
  public @NotNull ConfigurationFactory getConfigurationFactory() {
    // The type registers exactly one factory.
    return PhpUnitLocalRunConfigurationType.getInstance().getConfigurationFactories()[0];
  }

  @Override
  protected boolean setupConfigurationFromContext(@NotNull PhpUnitLocalRunConfiguration configuration, @NotNull ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    // There may be no place, for example when nothing is selected; then no configuration is made.
    PsiElement element = context.getPsiLocation();
    PsiElement test = element == null ? null : setUp(configuration.getSettings().getTestRunnerSettings(), element);
    if (test == null) return false;
    sourceElement.set(test);
    // The name is set after setUp, so it reflects the scope just chosen.
    configuration.setName(configuration.suggestedName());
    return true;
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull PhpUnitLocalRunConfiguration configuration, @NotNull ConfigurationContext context) {
    PsiElement element = context.getPsiLocation();
    // A fresh settings object, so matching never changes the existing configuration. Only the
    // scope, folder, file, class and method are compared; options and the configuration file do
    // not matter.
    PhpUnitTestRunnerSettings settings = new PhpUnitTestRunnerSettings();
    if (element == null || setUp(settings, element) == null) return false;
    PhpUnitTestRunnerSettings existing = configuration.getSettings().getTestRunnerSettings();
    return existing.getScope() == settings.getScope() && Objects.equals(existing.getDirectoryPath(), settings.getDirectoryPath()) &&
           Objects.equals(existing.getFilePath(), settings.getFilePath()) && Objects.equals(existing.getClassName(), settings.getClassName()) &&
           Objects.equals(existing.getMethodName(), settings.getMethodName());
  }

  /**
   * Sets the scope for the place: the test method it is in, else the test class it is in (or its file declares), else the
   * folder. The test element, or null when the place holds no test.
   */
  private static @Nullable PsiElement setUp(@NotNull PhpUnitTestRunnerSettings settings, @NotNull PsiElement element) {
    // Folders come first, because a directory has no containing file.
    if (element instanceof PsiDirectory directory) {
      settings.setScope(PhpUnitTestRunnerSettings.Scope.Directory);
      settings.setDirectoryPath(directory.getVirtualFile().getPath());
      return directory;
    }
    PsiFile file = element.getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    if (virtualFile == null) return null;
    // Passing false lets the element itself be the method or class.
    Method method = PsiTreeUtil.getParentOfType(element, Method.class, false);
    PhpClass phpClass = method != null ? method.getContainingClass() : PsiTreeUtil.getParentOfType(element, PhpClass.class, false);
    // A place outside any class, such as the top of a file, falls back to the test class the file
    // declares.
    if (phpClass == null && file instanceof PhpFile phpFile) phpClass = PhpUnitUtil.findTestClass(phpFile);
    if (phpClass == null || !PhpUnitUtil.isTestClass(phpClass)) return null;
    settings.setFilePath(virtualFile.getPath());
    settings.setClassName(phpClass.getPresentableFQN());
    // A non-test method inside a test class still gives class scope.
    if (method != null && PhpUnitUtil.isTestMethod(phpClass, method)) {
      settings.setScope(PhpUnitTestRunnerSettings.Scope.Method);
      settings.setMethodName(method.getName());
      return method;
    }
    settings.setScope(PhpUnitTestRunnerSettings.Scope.Class);
    return phpClass;
  }

  /**
   * The ParaTest executable in the vendor folder of the Composer project the location belongs to (the main one when
   * there is no location), or null when Composer did not install ParaTest there.
   */
  public static @Nullable String findParaTestExePath(@NotNull Project project, @Nullable VirtualFile locationContext) {
    // The location chooses among several Composer projects in one IDE project.
    final VirtualFile vendorDir = ComposerLibraryServiceFactory.getInstance(project, locationContext).getVendorDir();
    final VirtualFile paraTest = vendorDir != null ? vendorDir.findFileByRelativePath(PARATEST_BINARY) : null;
    // A folder at that path does not count.
    return paraTest != null && !paraTest.isDirectory() ? paraTest.getPath() : null;
  }

  /**
   * The data set a yield of a data provider gives, at the provider method: a string key by its value, an int key or a
   * yield without key as #index (generator keys count up from the largest int key before). Null outside a method.
   */
  public static @Nullable PhpMethodLocation extractDataSetInfoFromYield(@NotNull PhpYield yield) {
    Method method = PsiTreeUtil.getParentOfType(yield, Method.class);
    if (method == null || method.getContainingClass() == null) return null;
    // The counter for unkeyed yields. Example: yields keyed 5, then none, then none give #5, #6
    // and #7.
    long next = 0;
    for (PhpYield each : PsiTreeUtil.findChildrenOfType(method, PhpYield.class)) {
      PsiElement key = yieldKey(each);
      String name;
      // A string that reads as an integer is taken as an index, not as a name.
      if (key instanceof StringLiteralExpression literal && !isInteger(literal.getContents())) {
        name = literal.getContents();
      }
      else {
        // Keys that are neither literals nor integers, such as variables, take the running
        // counter. A negative key like -1 leaves the counter as it is.
        long index = key != null && isInteger(keyText(key)) ? Long.parseLong(keyText(key)) : next;
        next = Math.max(next, index + 1);
        name = "#" + index;
      }
      // Every earlier yield must be counted first, so the loop walks the yields in source order
      // until it reaches this one.
      if (each == yield) return new PhpMethodLocation(method.getProject(), method, method.getContainingClass(), name);
    }
    return null;
  }

  /**
   * The data set a data provider gives at the leaf (the start of a yield, or the key of a keyed entry of the array it
   * returns), at the test method of the provider's class that takes it by a @dataProvider tag or a DataProvider
   * attribute. Null elsewhere.
   */
  public static @Nullable PhpMethodLocation getDataSetFromDataProvider(@NotNull PsiElement leaf) {
    // Only leaf tokens pass, so one entry does not match at its composite elements as well.
    if (leaf.getFirstChild() != null) return null;
    PhpMethodLocation provided = null;
    // Only the yield keyword's own first leaf matches.
    if (leaf.getParent() instanceof PhpYield yield && yield.getFirstChild() == leaf) {
      provided = extractDataSetInfoFromYield(yield);
    }
    else {
      ArrayHashElement entry = PsiTreeUtil.getParentOfType(leaf, ArrayHashElement.class);
      PsiElement key = entry != null ? entry.getKey() : null;
      Method method = PsiTreeUtil.getParentOfType(entry, Method.class);
      // The leaf must be the first token of the key, so a key made of several tokens gives only
      // one match. The entry must sit directly in the array literal.
      if (key != null && PsiTreeUtil.getDeepestFirst(key) == leaf && entry.getParent() instanceof ArrayCreationExpression array &&
          method != null && method.getContainingClass() != null) {
        String name = extractDataSetName(key, array, entry);
        if (name != null) provided = new PhpMethodLocation(method.getProject(), method, method.getContainingClass(), name);
      }
    }
    if (provided == null) return null;
    String providerName = provided.getPsiElement().getName();
    PhpClass phpClass = provided.getContainingClass();
    // Only methods declared in the provider's class are searched. When several tests share the
    // provider, the first one wins.
    for (Method test : phpClass.getOwnMethods()) {
      if (PhpUnitUtil.isTestMethod(phpClass, test) && takesDataFrom(test, providerName)) {
        return new PhpMethodLocation(test.getProject(), test, phpClass, provided.getDataSet());
      }
    }
    return null;
  }

  private static boolean takesDataFrom(@NotNull Method test, @NotNull String providerName) {
    PhpDocComment comment = test.getDocComment();
    if (comment != null) {
      for (PhpDocTag tag : comment.getTagElementsByName("@dataProvider")) {
        // The tag value is trimmed and compared to the name exactly, with case mattering.
        if (providerName.equals(tag.getTagValue().trim())) return true;
      }
    }
    for (PhpAttribute attribute : test.getAttributes("\\PHPUnit\\Framework\\Attributes\\DataProvider")) {
      for (PhpAttribute.PhpAttributeArgument argument : attribute.getArguments()) {
        // The argument is unquoted, so 'name' and "name" both match.
        if (providerName.equals(StringUtil.unquoteString(argument.getArgument().getValue()))) return true;
      }
    }
    return false;
  }

  private static @Nullable PsiElement yieldKey(@NotNull PhpYield yield) {
    PsiElement[] children = yield.getChildren();
    // A keyed yield has the key and the value as two children. A single child is the value only.
    return children.length >= 2 ? children[0] : null;
  }

  /**
   * The data set an entry of a provider's returned array is: a string key by its value, an int key as #key, an entry
   * without key as #index (counting up from the largest int key before it). Null when the entry is not in the array.
   */
  public static @Nullable String extractDataSetName(@Nullable PsiElement key, @NotNull ArrayCreationExpression array,
                                                    @NotNull PhpPsiElement child) {
    if (key instanceof StringLiteralExpression literal && !isInteger(literal.getContents())) return literal.getContents();
    // The key is parsed, so "-3" gives "#-3" and "007" gives "#7".
    if (key != null && isInteger(keyText(key))) return "#" + Long.parseLong(keyText(key));
    // Only integer keys and unkeyed entries move the counter. Example: in [5 => a, b, 'x' => c,
    // d], b is #6 and d is #7.
    long next = 0;
    for (PhpPsiElement element : ArrayCreationExpressionImpl.children(array)) {
      PsiElement elementKey = element instanceof ArrayHashElement hash ? hash.getKey() : null;
      if (elementKey != null && isInteger(keyText(elementKey))) {
        next = Math.max(next, Long.parseLong(keyText(elementKey)) + 1);
      }
      else if (elementKey == null) {
        if (element == child) return "#" + next;
        next++;
      }
    }
    // The child is not one of the array's unkeyed entries.
    return null;
  }

  /** Whether the array, assigned to a variable, is still that variable's value where the function returns it. */
  public static boolean isReturnedValue(@NotNull ArrayCreationExpression array) {
    // Only a literal assigned directly to a plain variable qualifies.
    if (!(array.getParent() instanceof AssignmentExpression assignment) || !(assignment.getVariable() instanceof Variable variable)) {
      return false;
    }
    Function function = PsiTreeUtil.getParentOfType(assignment, Function.class);
    if (function == null) return false;
    // Any later assignment to a variable of the same name anywhere in the function makes this
    // false, including assignments in branches. The check compares text offsets, not control flow.
    // Appending with $a[] = … is not a Variable target, so it does not count.
    for (AssignmentExpression other : PsiTreeUtil.findChildrenOfType(function, AssignmentExpression.class)) {
      if (other != assignment && other.getTextOffset() > assignment.getTextOffset() && other.getVariable() instanceof Variable otherVariable &&
          variable.getName() != null && variable.getName().equals(otherVariable.getName())) {
        return false;
      }
    }
    return true;
  }

  private static String keyText(@NotNull PsiElement key) {
    // A string literal gives its contents without quotes; any other key gives its raw text, such
    // as 42.
    return key instanceof StringLiteralExpression literal ? literal.getContents() : key.getText();
  }

  private static boolean isInteger(@Nullable String text) {
    // At most 18 digits, so Long.parseLong cannot overflow: 999,999,999,999,999,999 is below
    // Long.MAX_VALUE, about 9.22e18. Longer numbers, a plus sign or spaces count as not an
    // integer.
    return text != null && text.matches("-?\\d{1,18}");
  }
}
