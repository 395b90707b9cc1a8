/*
 * Suggests test methods to create in a PHPUnit test class, one for each public method of the
 * classes it tests. Target classes come from PhpUnitTestDescriptor by the test class name. Target
 * methods whose "test"-prefixed name already exists in the test class are skipped. Each remaining
 * method is offered by its bare name. Choosing one renders the "PHPUnit Test Method" code template
 * for that class and method and inserts the result through the accessor provider's insertion
 * routine.
 */
package com.jetbrains.php.completion.phpunit;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.completion.accessors.PhpAccessorsCompletionProvider;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitTestMethodsCompletionContributor extends CompletionContributor implements DumbAware {

  public PhpUnitTestMethodsCompletionContributor() {
    // Fires for any leaf directly inside a class; the real position check is in addCompletions.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpClass.class), new PhpUnitTestMethodsCompletionProvider());
  }

  private static class PhpUnitTestMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      // Reuses the accessor provider's position check, so items appear only where it accepts a new
      // method.
      if (PhpAccessorsCompletionProvider.isValidPosition(position)) {
        PhpClass testClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
        if (testClass != null && PhpUnitUtil.isTestClass(testClass)) {
          // When no target class is found for the test class name, nothing is added.
          Collection<PhpClass> targetClasses = PhpUnitTestDescriptor.INSTANCE.findClasses(testClass, testClass.getName());
          if (!targetClasses.isEmpty()) {
            addTestMethods(result, targetClasses, ContainerUtil.map2Set(testClass.getOwnMethods(), PhpNamedElement::getName));
          }
        }
      }
    }

    /**
     * Each public own method of each target becomes one item unless the test class has "test" plus
     * its capitalized name. For example, "save" is dropped when "testSave" exists, and the match
     * is case-sensitive.
     */
    private static void addTestMethods(@NotNull CompletionResultSet result,
                                       @NotNull Collection<PhpClass> targetClasses,
                                       @NotNull Set<String> existingTestMethodsNames) {
      for (PhpClass targetClass : targetClasses) {
        Project project = targetClass.getProject();
        String targetClassName = targetClass.getName();

        StreamEx.of(targetClass.getOwnMethods())
          .filter(targetMethod -> targetMethod.getAccess().isPublic())
          .map(PhpNamedElement::getName)
          .filter(targetMethodName -> !existingTestMethodsNames.contains("test" + StringUtil.capitalize(targetMethodName)))
          .map(targetMethodName -> createTestMethodLookupElement(project, targetClassName, targetMethodName))
          .forEach(result::addElement);
      }
    }

    /**
     * Supplies the template variables: TESTED_NAME is the class, NAME the method, and
     * CAPITALIZED_NAME its capitalized form, so "save" gives "Save".
     */
    private static @NotNull Properties dummyProperties(@NotNull String targetClassName, @NotNull String targetMethodName) {
      Properties properties = new Properties();
      properties.setProperty("TESTED_NAME", targetClassName);
      properties.setProperty("NAME", targetMethodName);
      properties.setProperty("CAPITALIZED_NAME", StringUtil.capitalize(targetMethodName));
      return properties;
    }

    /**
     * The lookup string is the target method name, so the typed prefix is matched against it. The
     * grayed type text and right-aligned icon label the item as test creation.
     */
    private static LookupElement createTestMethodLookupElement(@NotNull Project project,
                                                               @NotNull String targetClassName,
                                                               @NotNull String targetMethodName) {
      return LookupElementBuilder
        .create(targetMethodName)
        .withTypeText("create PHPUnit test", PhpIcons.PHP_TEST_METHOD, true)
        .withTypeIconRightAligned(true)
        .withInsertHandler((context, item) -> insertTestMethod(project, targetClassName, targetMethodName, context));
    }

    /**
     * The template is rendered only when the item is chosen, not while the list is built. The text
     * is then passed with the insertion context to AccessorLookupElement.insertMethod.
     */
    private static void insertTestMethod(@NotNull Project project,
                                         @NotNull String targetClassName,
                                         @NotNull String targetMethodName,
                                         InsertionContext context) {
      String methodText =
        PhpCodeUtil.getCodeTemplate("PHPUnit Test Method",
                                    dummyProperties(targetClassName, targetMethodName), project);
      PhpAccessorsCompletionProvider.AccessorLookupElement.insertMethod(context, methodText);
    }
  }
}
