/*
 * Looks up the stored test results for a PHP test method so that a shared failed-line mechanism
 * can use them. getRecordsForTest builds the method's location URL through getTestLocationUrl and
 * reads that URL's record from TestStateStorage. If that record shows no failed line and the
 * method declares data providers, through PHPDoc or attributes, it also adds the failed records
 * stored for individual data sets.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.TestStateStorage;
import com.intellij.execution.TestStateStorage.Record;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.testFramework.PhpTestFrameworkFailedLineManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
final public class PhpUnitFailedLineManager extends PhpTestFrameworkFailedLineManager {
  public PhpUnitFailedLineManager(Project project) {
    super(project);
  }

  @Override
  public @Nullable String getTestLocationUrl(@NotNull PsiElement testElement) {
    // Only methods get a location. Any other element yields null, which makes getRecordsForTest
    // return an empty list.
    if (testElement instanceof Method method) {
      PhpClass phpClass = method.getContainingClass();
      // A method outside any class has no location.
      if (phpClass == null) {
        return null;
      }

      return PhpUnitTestRunLineMarkerProvider.getLocationHint(phpClass, method);
    }
    return null;
  }

  @Override
  public @NotNull List<Record> getRecordsForTest(@NotNull PsiElement testElement) {
    Project project = testElement.getProject();
    String locationUrl = getTestLocationUrl(testElement);
    Method method = ObjectUtils.tryCast(testElement, Method.class);

    if (method == null || locationUrl == null) {
      return Collections.emptyList();
    }

    // With no stored record, the test counts as never run, and no data-set records are searched.
    Record mainRecord = TestStateStorage.getInstance(project).getState(locationUrl);
    if (mainRecord == null) {
      return Collections.emptyList();
    }

    List<Record> records = new ArrayList<>();
    records.add(mainRecord);

    // a passed test with data providers may still have failed data sets stored under their own keys
    if (mainRecord.failedLine == -1 && hasDataProviders(method)) {
      // Data-set keys are found by prefix over all stored keys. For a location URL U, a key such
      // as U + " with data set #0" is kept, while U itself and keys for other tests are not. Only
      // records whose failedLine is not -1 follow the main record.
      Collection<String> locationUrls = TestStateStorage.getInstance(project).getKeys();
      List<Record> dataSetRecords = StreamEx.of(locationUrls)
        .filter(url -> url != null)
        .filter(url -> url.startsWith(locationUrl + " with data set "))
        .map(url -> TestStateStorage.getInstance(project).getState(url))
        .filter(record -> record != null)
        .filter(record -> record.failedLine != -1)
        .toList();
      records.addAll(dataSetRecords);
    }
    return records;
  }

  private static boolean hasDataProviders(final @NotNull Method method) {
    return hasDataProvidersFromPHPDoc(method) || hasDataProvidersFromAttribute(method);
  }

  private static boolean hasDataProvidersFromPHPDoc(@NotNull Method method) {
    final PhpDocComment docComment = method.getDocComment();
    if (docComment == null) {
      return false;
    }

    final PhpDocTag[] dataProviders = docComment.getTagElementsByName("@dataProvider");
    return dataProviders.length != 0;
  }

  private static boolean hasDataProvidersFromAttribute(@NotNull Method method) {
    // Attributes are matched by fully qualified name, and either of the two counts.
    return !method.getAttributes("\\PHPUnit\\Framework\\Attributes\\DataProvider").isEmpty() ||
           !method.getAttributes("\\PHPUnit\\Framework\\Attributes\\DataProviderExternal").isEmpty();
  }
}
