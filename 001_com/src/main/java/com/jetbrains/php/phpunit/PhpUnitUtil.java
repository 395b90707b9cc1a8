/*
 * Decides whether PHP classes, methods and files count as PHPUnit tests, and reads PHPUnit doc
 * tags. A class is a test class when it is concrete and either has a public, static, non-abstract
 * suite method or has the PHPUnit TestCase base, in its namespaced or underscore form, in its
 * superclass chain. Both class checks are memoized on the class and recomputed after any PSI
 * modification. Method checks build on the class check, and an abstract class borrows its answer
 * from its first direct subclass that is a test class. Other helpers detect the XML configuration,
 * split data-provider references into class and method, and recognize coverage and dependency
 * tags.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.progress.Cancellation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitUtil {
  public static final String PHPUNIT_TEST_CLASS_FQN = "\\PHPUnit\\Framework\\TestCase";
  /**
   * The lookup runs in the static initializer inside a non-cancellable section, so a cancellation
   * raised while the class loads does not abort its initialization.
   */
  public static final NotificationGroup NOTIFICATION_GROUP = Cancellation.forceNonCancellableSectionInClassInitializer(() -> {
    return NotificationGroupManager.getInstance().getNotificationGroup("PHPUnit");
  });
  private static final String PHPUNIT_TEST_CLASS = "PHPUnit_Framework_TestCase";
  private static final String PHPUNIT_SUITE_METHOD = "suite";
  private static final String PHPUNIT_TEST_METHOD_PREFIX = "test";
  private static final String PHPUNIT_TEST_METHOD_ANNOTATION = "@test";
  private static final String TAG_PHPUNIT = "phpunit";
  public static final String PHPUNIT_XML_DIST = "phpunit.xml.dist";
  public static final String PHPUNIT_XML = "phpunit.xml";
  public static final String PHPUNIT = "phpunit";
  public static final String XML = "xml";
  public static final String GET_PHPUNIT_PHAR_URL = "https://phar.phpunit.de/phpunit.phar";
  public static final String PHPUNIT_PHAR = "phpunit.phar";
  /**
   * Delegates to the cached one-argument isTestClass, so classes that only declare a suite method
   * also satisfy this condition.
   */
  public static final Condition<PhpClass> IS_TEST_CLASS_ALLOW_SUITE_CONDITION = phpClass -> isTestClass(phpClass);
  public static final String TOOL_NAME = "PHPUnit";
  public static final String CODE_COVERAGE_IGNORE_TAG = "@codeCoverageIgnore";
  /**
   * Cache key under which the index keeps the class collection returned by getTestCaseClasses.
   */
  private static final @NotNull Key<CachedValue<Collection<PhpClass>>> KEY = Key.create("php.phpunit.test.class");
  public static final String PHPUNIT_TEST_METHOD_ATTRIBUTE = "\\PHPUnit\\Framework\\Attributes\\Test";
  /**
   * Matches either the namespaced or the underscore name of the base test class.
   */
  public static PhpType PHPUNIT_TEST_CLASS_BASE_TYPE = PhpType.from(PHPUNIT_TEST_CLASS_FQN, PHPUNIT_TEST_CLASS);

  private PhpUnitUtil() {
  }

  /**
   * For a scratch PHP file, the file's own classes are compared by presentable FQN. Otherwise the
   * index returns every class with this FQN, and the one declared in this very PSI file is picked.
   * Classes with the same FQN in other files are skipped, and the result is null when none
   * matches.
   */
  @Nullable
  public static PhpClass findClassByFQNInFile(@NotNull String fqn, @NotNull PsiFile psiFile, @NotNull Project project) {
    if (psiFile instanceof PhpFile && ScratchUtil.isScratch(psiFile.getVirtualFile())) {
      return PhpPsiUtil.findClass((PhpFile)psiFile, phpClass -> PhpLangUtil.equalsClassNames(phpClass.getPresentableFQN(), fqn));
    }
    else {
      Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(fqn);

      for (PhpClass phpClass : classes) {
        PsiFile containingFile = phpClass.getContainingFile();
        if (containingFile == psiFile) {
          return phpClass;
        }
      }

      return null;
    }
  }

  /**
   * Asks the PHP index for classes tied to the TestCase FQN, with the result cached under KEY.
   */
  public static Collection<PhpClass> getTestCaseClasses(@NotNull Project project) {
    return PhpIndex.getInstance(project).getLibClassesCached(PHPUNIT_TEST_CLASS_FQN, KEY);
  }

  /**
   * Memoized form of isTestClass(phpClass, true), so suite classes count; the value is dropped on
   * any PSI modification.
   */
  public static boolean isTestClass(@NotNull PhpClass phpClass) {
    return CachedValuesManager.<Boolean>getCachedValue(phpClass, () -> {
      return new CachedValueProvider.Result<>(isTestClass(phpClass, true), PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  /**
   * Abstract classes, interfaces and anonymous classes are never test classes. With allowSuite, a
   * suite method is enough even without extending TestCase; otherwise only inheritance decides.
   */
  public static boolean isTestClass(@NotNull PhpClass phpClass, boolean allowSuite) {
    if (!phpClass.isAbstract() && !phpClass.isInterface() && !phpClass.isAnonymous()) {
      if (allowSuite) {
        Method method = phpClass.findMethodByName(PHPUNIT_SUITE_METHOD);
        if (isSuiteMethod(method)) {
          return true;
        }
      }

      return extendsRootTestClass(phpClass);
    }
    else {
      return false;
    }
  }

  /**
   * Only the suite method is checked here, so an abstract class with a suite method is a suite
   * even though isTestClass rejects it.
   */
  public static boolean isTestSuite(@NotNull PhpClass phpClass) {
    return isSuiteMethod(phpClass.findMethodByName(PHPUNIT_SUITE_METHOD));
  }

  /**
   * A concrete class is runnable when it is a test class. An abstract one is runnable when it
   * inherits TestCase and at least one direct subclass is a concrete test class without counting
   * suites.
   */
  public static boolean isRunnableTestClass(@NotNull PhpClass phpClass) {
    return phpClass.isAbstract() ? extendsRootTestClass(phpClass) && getRealTestClass(phpClass) != null : isTestClass(phpClass);
  }

  public static boolean extendsRootTestClass(@NotNull PhpClass phpClass) {
    return CachedValuesManager.<Boolean>getCachedValue(phpClass, () -> {
      Ref<Boolean> isTestClassRef = Ref.create(false);
      // The processor keeps the walk going while it returns true, so the walk ends at the first
      // class recognized as a root.
      PhpClassHierarchyUtils.processSuperClasses(phpClass, true, true, aClass -> {
        if (isRootTestClass(aClass)) {
          isTestClassRef.set(true);
        }
        return !isTestClassRef.get();
      });
      return new CachedValueProvider.Result<>(isTestClassRef.get(), PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  /**
   * With a superclass, the class is a root when that superclass is the namespaced TestCase or its
   * short name equals the underscore name, so a super FQN of \Foo\PHPUnit_Framework_TestCase
   * matches by short name. Without a superclass, the class itself must be one of the two base
   * classes.
   */
  public static boolean isRootTestClass(PhpClass aClass) {
    String superFqn = aClass.getSuperFQN();
    if (superFqn != null) {
      return PhpLangUtil.equalsClassNames(PHPUNIT_TEST_CLASS_FQN, superFqn) ||
             PhpLangUtil.equalsClassNames(PHPUNIT_TEST_CLASS, PhpLangUtil.toShortName(superFqn));
    }

    String fqn = aClass.getFQN();
    return PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(PHPUNIT_TEST_CLASS), fqn) ||
           PhpLangUtil.equalsClassNames(PHPUNIT_TEST_CLASS_FQN, fqn);
  }

  /**
   * Test methods and suite methods alike must be public and non-abstract.
   */
  private static boolean canBeTestMethod(@NotNull Method method) {
    return !method.isAbstract() && method.getAccess().isPublic();
  }

  /**
   * A suite method is named suite, is public, is not abstract, and must also be static.
   */
  private static boolean isSuiteMethod(@Nullable Method method) {
    return method != null && PhpLangUtil.equalsMethodNames(PHPUNIT_SUITE_METHOD, method.getNameCS()) &&
           canBeTestMethod(method) && method.isStatic();
  }

  /**
   * Only direct subclasses are examined, and suites are not counted. So for abstract A extended by
   * abstract B extended by concrete C, the result for A is null.
   */
  @Nullable
  private static PhpClass getRealTestClass(@NotNull PhpClass containingClass) {
    for (PhpClass subclass : PhpClassHierarchyUtils.getDirectSubclasses(containingClass)) {
      if (isTestClass(subclass, false)) {
        return subclass;
      }
    }
    return null;
  }

  /**
   * The caller supplies the class to judge against, which may differ from the class that declares
   * the method, such as a subclass inheriting it.
   */
  public static boolean isTestMethod(@NotNull PhpClass containingClass, @NotNull Method method) {
    if (canBeTestMethod(method)) {
      return isTestMethodInternal(containingClass, method);
    }
    else {
      return false;
    }
  }

  /**
   * Uses the declaring class; a method with no containing class is never a test.
   */
  public static boolean isTestMethod(@NotNull Method method) {
    if (canBeTestMethod(method)) {
      PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) {
        return false;
      }
      else {
        return isTestMethodInternal(containingClass, method);
      }
    }
    else {
      return false;
    }
  }

  /**
   * An abstract class is replaced by its first direct test subclass. Then the class must pass the
   * cached test-class check, where suites count, and the method must look like a test.
   */
  private static boolean isTestMethodInternal(@NotNull PhpClass containingClass, @NotNull Method method) {
    if (containingClass.isAbstract()) {
      PhpClass realTestClass = getRealTestClass(containingClass);
      if (realTestClass == null) {
        return false;
      }
      containingClass = realTestClass;
    }

    return isTestClass(containingClass) && hasTestMethodSignature(method);
  }

  public static boolean hasTestMethodSignature(@NotNull Method method) {
    if (!StringUtil.startsWith(method.getNameCS(), PHPUNIT_TEST_METHOD_PREFIX) && !isSuiteMethod(method)) {
      if (!method.getAttributes(PHPUNIT_TEST_METHOD_ATTRIBUTE).isEmpty()) {
        return true;
      }
      PhpDocComment docComment = method.getDocComment();
      if (docComment != null && PhpDocUtil.hasDocTagWithName(docComment, PHPUNIT_TEST_METHOD_ANNOTATION)) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * Only the root tag decides, compared in any letter case; the file name is not checked.
   */
  public static boolean isPhpUnitConfigurationFile(@NotNull PsiFile psiFile) {
    if (psiFile instanceof XmlFile) {
      XmlTag rootTag = ((XmlFile)psiFile).getRootTag();
      if (rootTag != null && rootTag.getName().equalsIgnoreCase(TAG_PHPUNIT)) {
        return true;
      }
    }

    return false;
  }

  @Nullable
  public static PhpClass findTestClass(@NotNull PhpFile phpFile) {
    return PhpPsiUtil.findClass(phpFile, IS_TEST_CLASS_ALLOW_SUITE_CONDITION);
  }

  /**
   * "AllTests" matches in any case, while "Test" must appear with exact case: "UserTest" and
   * "TestHelper" match, "usertest" does not.
   */
  public static boolean isPhpUnitTestFileName(@NotNull String fileNameWithoutExtension) {
    return fileNameWithoutExtension.equalsIgnoreCase("AllTests") || fileNameWithoutExtension.contains("Test");
  }

  /**
   * Both the file-name check and a test class inside the file are required; a file without a
   * virtual file is rejected.
   */
  public static boolean isPhpUnitTestFile(@NotNull PsiFile psiFile) {
    if (psiFile instanceof PhpFile) {
      PhpFile phpFile = (PhpFile)psiFile;
      VirtualFile virtualFile = phpFile.getVirtualFile();
      if (virtualFile != null && isPhpUnitTestFileName(virtualFile.getNameWithoutExtension()) && findTestClass(phpFile) != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * For a reference like Other::provideData, the last identifier is the method and the previous
   * identifier sibling is the class. With a bare method name no class identifier is found, so the
   * class part is null. With no reference or no identifier, an empty pair is returned.
   */
  public static @NotNull Pair<String, String> getClassFqnAndMethodName(@Nullable PhpDocRef dataProvider,
                                                                       @NotNull String testClassNamespace) {
    if (dataProvider != null) {
      PsiElement methodIdentifier = getDataProviderIdentifier(dataProvider);
      if (methodIdentifier != null) {
        PsiElement classIdentifier = PhpPsiUtil.findPrevSiblingOfAnyType(methodIdentifier, PhpDocTokenTypes.DOC_IDENTIFIER);
        return Pair.create(getClassFqn(classIdentifier, testClassNamespace), methodIdentifier.getText());
      }
    }
    return Pair.empty();
  }

  /**
   * Takes the last child when it is an identifier, otherwise the nearest earlier identifier
   * sibling.
   */
  public static @Nullable PsiElement getDataProviderIdentifier(@NotNull PhpDocRef dataProvider) {
    PsiElement child = dataProvider.getLastChild();
    return PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER)
           ? child
           : PhpPsiUtil.findPrevSiblingOfAnyType(child, PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  /**
   * The namespace comes from a namespace reference directly before the class identifier, falling
   * back to the test class namespace. Both parts are made fully qualified before they are joined.
   */
  private static @Nullable String getClassFqn(@Nullable PsiElement classIdentifier, @NotNull String testClassNamespace) {
    if (classIdentifier == null) {
      return null;
    }

    String className = classIdentifier.getText();
    PhpNamespaceReference namespaceReference = ObjectUtils.tryCast(classIdentifier.getPrevSibling(), PhpNamespaceReference.class);
    String namespace = namespaceReference != null ? namespaceReference.getFullName() : testClassNamespace;
    return PhpLangUtil.concat(PhpLangUtil.toFQN(namespace), PhpLangUtil.toFQN(className));
  }

  @Nullable
  public static String getDefaultCoveredClassName(@Nullable PhpClass clazz) {
    PhpDocComment docComment = clazz != null ? clazz.getDocComment() : null;
    PhpDocTag defaultCoveredClassTag = docComment != null
                                       ? ArrayUtil.getFirstElement(docComment.getTagElementsByName("@coversDefaultClass"))
                                       : null;
    PhpReference reference = PhpPsiUtil.getChildByCondition(defaultCoveredClassTag, PhpReference.INSTANCEOF);
    return reference != null ? reference.getFQN() : null;
  }

  public static boolean isPhpUnitTag(@Nullable PhpDocTag docTag) {
    if (docTag == null) {
      return false;
    }
    return docTag instanceof PhpDocExpectedExceptionTag
           || docTag instanceof PhpDocDataProviderTag
           || docTag instanceof PhpDocDependsTag
           || docTag instanceof PhpDocCoversTag
           || StringUtil.equals(docTag.getName(), "@coversDefaultClass");
  }

  public static boolean isInPhpUnitTag(@Nullable PsiElement element) {
    PhpDocTag docTag = PhpPsiUtil.getParentByCondition(element, false, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
    return docTag != null && (isPhpUnitTag(docTag) || StringUtil.equals(docTag.getName(), "@uses"));
  }
}
