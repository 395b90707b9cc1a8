/*
 * Resolves PHPUnit test URLs of the "php_qn" protocol into navigable PSI locations. The path is
 * split on "::" into file, class and method parts, and the path mapper turns the file path into a
 * local file. getLocation then narrows from the file to a class and a method. When the method part
 * names a data set, it searches that method's data providers for the yield or array entry that
 * produced the data set. Doc-comment providers are searched first and attribute providers second.
 * The chosen elements travel in a LocationElementStore, which decides which kind of Location
 * object is returned.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Location;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IntRef;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitQualifiedNameLocationProvider implements SMTestLocator {
  /**
   * Only URLs with this protocol are resolved; any other protocol makes getLocation return an
   * empty list.
   */
  private static final String PROTOCOL_ID = "php_qn";
  /**
   * Split limit for method parts such as 'testAdd with data set "my case"': with at most five
   * pieces, anything after the fourth space stays in the last piece. So a data set name containing
   * spaces survives whole as '"my case"'.
   */
  public static final int WORDS_COUNT_IN_METHOD_WITH_DATASET = 5;
  @NotNull
  protected final PhpPathMapper myPathMapper;

  public PhpUnitQualifiedNameLocationProvider(@NotNull PhpPathMapper pathMapper) {
    myPathMapper = pathMapper;
  }

  public static PhpUnitQualifiedNameLocationProvider create(@NotNull Project project, @NotNull String serverName) {
    // With no server of that name configured, a default mapper is built instead of a
    // server-specific one.
    PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName);
    if (server == null) {
      return new PhpUnitQualifiedNameLocationProvider(PhpPathMapper.create());
    }
    return new PhpUnitQualifiedNameLocationProvider(PhpPathMapper.create(server));
  }

  public static PhpUnitQualifiedNameLocationProvider create(@NotNull PhpPathMapper pathMapper) {
    return new PhpUnitQualifiedNameLocationProvider(pathMapper);
  }

  public @NotNull PhpPathMapper getPathMapper() {
    return myPathMapper;
  }

  @Override
  public @NotNull List<Location> getLocation(@NotNull String protocol,
                                             @NotNull String path,
                                             @NotNull Project project,
                                             @NotNull GlobalSearchScope scope) {
    // Flow is parse, then find, then wrap; a null LocationInfo makes findElement return null, so
    // malformed paths end in an empty list.
    if (PROTOCOL_ID.equals(protocol)) {
      LocationInfo locationInfo = getLocationInfo(path);

      LocationElementStore element = findElement(locationInfo, project);
      if (element != null) {
        // A null testDetectionElement means no data-set entry was matched, so a plain location is
        // built that still carries the data set text from the URL.
        if (element.testDetectionElement == null) {
          if (element.primaryNavigationElement instanceof Method) {
            // The class is looked up through the index by the FQN given in the URL, not taken from
            // the method's own parent.
            PhpClass containingClass = ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getClassesByFQN(locationInfo.getClassName()));
            if (containingClass != null) {
              return Collections.singletonList(
                new PhpMethodLocation(project, (Method)element.primaryNavigationElement, containingClass, getDataSet(locationInfo)));
            }
          }
          return Collections.singletonList(
            new PhpPsiLocationWithDataSet<>(project, element.primaryNavigationElement, getDataSet(locationInfo)));
        }
        else {
          // Location with complicated test detection logic
          return Collections.singletonList(
            new PhpCompositeLocation(project, element.primaryNavigationElement, getDataSet(locationInfo), element.testDetectionElement));
        }
      }
    }
    return Collections.emptyList();
  }

  /**
   * Returns the last of at most five space-separated pieces, or null when the method part has no
   * space. For 'testAdd with data set "#0"' it yields '"#0"' with its quotes, unlike
   * splitMethodAndDataSet, which unquotes.
   */
  private static @Nullable String getDataSet(@Nullable LocationInfo locationInfo) {
    String methodName = locationInfo != null ? locationInfo.getMethodName() : null;
    String[] words = methodName != null ? methodName.split(" ", WORDS_COUNT_IN_METHOD_WITH_DATASET) : ArrayUtilRt.EMPTY_STRING_ARRAY;
    return words.length > 1 ? ArrayUtil.getLastElement(words) : null;
  }

  /**
   * Expects "file", "file::class" or "file::class::method". For example
   * "/app/tests/FooTest.php::\App\FooTest::testAdd" gives three tokens, while a path with more
   * than three "::"-separated parts returns null. String.split drops trailing empty tokens, so
   * "file::" counts as one token.
   */
  protected @Nullable LocationInfo getLocationInfo(@NotNull String link) {
    String[] location = link.split("::");
    int tokensNumber = location.length;
    if (tokensNumber > 0 && tokensNumber <= 3) {
      String filePath = location[0];
      if (filePath == null) {
        return null;
      }
      String className = tokensNumber > 1 ? location[1] : null;
      String methodName = tokensNumber > 2 ? location[2] : null;

      // The mapped local file may be null, and getLocation then returns null.
      return new LocationInfo(className, methodName, myPathMapper.getLocalFile(filePath));
    }

    return null;
  }

  @Contract("null, _ -> null")
  protected @Nullable LocationElementStore findElement(@Nullable LocationInfo locationInfo, Project project) {
    if (locationInfo == null) return null;
    // The method part is reduced to the bare method name before lookup, and any data set name is
    // passed on separately.
    Pair<String, String> methodAndDataSet = splitMethodAndDataSet(locationInfo.getMethodName());
    return getLocation(project, locationInfo.getFile(), locationInfo.getClassName(), methodAndDataSet.first, methodAndDataSet.second);
  }

  /**
   * For 'testAdd with data set "#0"' this returns ("testAdd", "#0"). Without that phrase it
   * returns the text before the first space, or the whole string when there is none; the data set
   * is then null.
   */
  private static @NotNull Pair<String, String> splitMethodAndDataSet(@Nullable String s) {
    if (s == null) {
      return Pair.create(null, null);
    }
    if (s.contains("with data set")) {
      // e.g. testAdd with data set "#0"
      String[] words = s.split(" ", WORDS_COUNT_IN_METHOD_WITH_DATASET);
      String methodName = words[0];
      String dataSet = words[words.length - 1];
      String trimmedDataSet = StringUtil.unquoteString(dataSet);
      return Pair.create(methodName, trimmedDataSet);
    }
    else {
      String result = StringUtil.substringBefore(s, " ");
      if (result == null) {
        return Pair.create(s, null);
      }
      return Pair.create(result, null);
    }
  }

  /**
   * Falls back from most to least specific element. A null or non-PHP file gives null, and a null
   * class name gives the whole file. A class that is not found, or a project that is indexing,
   * also gives the whole file. A method that is not found gives its class.
   */
  protected @Nullable LocationElementStore getLocation(@NotNull Project project,
                                                       @Nullable VirtualFile virtualFile,
                                                       @Nullable String className,
                                                       @Nullable String methodName,
                                                       @Nullable String dataSet) {
    if (virtualFile == null) {
      return null;
    }

    PhpFile file = ObjectUtils.tryCast(PsiManager.getInstance(project).findFile(virtualFile), PhpFile.class);
    if (file == null) {
      return null;
    }

    if (className != null) {
      // An empty class name comes from a path like "file::::testAdd". The test class is then taken
      // from the file, and only its own methods are searched. Without a method name, or during
      // indexing, this branch returns null rather than the file.
      if (StringUtil.isEmpty(className)) {
        if (methodName != null && !DumbService.isDumb(project)) {
          PhpClass testClass = PhpUnitUtil.findTestClass(file);
          if (testClass != null) {
            Method method = testClass.findOwnMethodByName(methodName);
            if (method != null) {
              return processMethod(dataSet, method);
            }
            return new LocationElementStore(testClass);
          }
        }
        return null;
      }

      // Class lookup relies on indexes, so it is skipped in dumb mode and the file is returned
      // instead.
      if (!DumbService.isDumb(project)) {
        // Class names are compared with PhpLangUtil.equalsClassNames, so the FQN from the URL need
        // not match character for character.
        PhpClass phpClass = PhpPsiUtil.findClass(file, aClass -> PhpLangUtil.equalsClassNames(aClass.getFQN(), className));
        if (phpClass != null) {
          if (methodName != null) {
            Method method = phpClass.findMethodByName(methodName);
            if (method != null) {
              return processMethod(dataSet, method);
            }
            return new LocationElementStore(phpClass);
          }
          return new LocationElementStore(phpClass);
        }
      }
    }

    return new LocationElementStore(file);
  }

  /**
   * A matched data-set entry becomes the primary navigation element, and the method is kept as the
   * test detection element. Doc providers take precedence over attribute providers, and no match
   * leaves the method alone.
   */
  private static @NotNull LocationElementStore processMethod(@Nullable String dataSet, @NotNull Method method) {
    PhpDocComment comment = method.getDocComment();
    if (comment != null && dataSet != null) {
      PsiElement dataProviderKey = tryFindDataProviderKeyFromDoc(dataSet, comment);
      if (dataProviderKey != null) {
        return new LocationElementStore(dataProviderKey, method);
      }
    }
    if (dataSet != null) {
      PsiElement dataProviderKey = tryFindDataProviderKeyFromAttributes(dataSet, method);
      if (dataProviderKey != null) {
        return new LocationElementStore(dataProviderKey, method);
      }
    }
    return new LocationElementStore(method);
  }

  /**
   * Tags are scanned in order, and only the first PhpDocRef of each tag is used as the provider
   * reference.
   */
  private static @Nullable PsiElement tryFindDataProviderKeyFromDoc(@NotNull String dataSet, @NotNull PhpDocComment comment) {
    PhpDocTag[] dataProviderTags = comment.getTagElementsByName("@dataProvider");
    // Counts entries of providers already scanned, so "#n" indices continue across several
    // providers of the same test.
    final IntRef seenDatasets = new IntRef(0);
    for (PhpDocTag tag : dataProviderTags) {
      Collection<PhpDocRef> docRefs = PsiTreeUtil.findChildrenOfType(tag, PhpDocRef.class);
      if (!docRefs.isEmpty()) {
        PsiReference[] references = docRefs.iterator().next().getReferences();
        PsiElement candidate = processDataProviderReferences(dataSet, references, seenDatasets);
        if (candidate != null) {
          return candidate;
        }
      }
    }
    return null;
  }

  private static @Nullable PsiElement tryFindDataProviderKeyFromAttributes(@NotNull String dataSet, @NotNull Method method) {
    final IntRef seenDatasets = new IntRef(0);
    // Attributes are matched by this fully qualified name, and the last attribute argument is
    // taken as the provider reference.
    Collection<PhpAttribute> attributes = method.getAttributes("\\PHPUnit\\Framework\\Attributes\\DataProvider");
    for (PhpAttribute attribute : attributes) {
      PsiElement lastElement = ArrayUtil.getLastElement(attribute.getParameters());
      PsiReference[] references = lastElement.getReferences();
      PsiElement candidate = processDataProviderReferences(dataSet, references, seenDatasets);
      if (candidate != null) {
        return candidate;
      }
    }
    return null;
  }

  private static @Nullable PsiElement processDataProviderReferences(@NotNull String dataSet, PsiReference @NotNull [] references,
                                                                    IntRef seenDatasets) {
    if (references.length == 0) return null;
    // Only the last reference is resolved; a target that is not a Method ends the search for this
    // provider.
    Method dataProviderMethod = ObjectUtils.tryCast(references[references.length - 1].resolve(), Method.class);
    if (dataProviderMethod == null) {
      return null;
    }
    // Yields are tried before returns; both share seenDatasets, so whatever handleYields adds on a
    // miss shifts the indices used by handleReturns.
    PsiElement yieldsCandidate = handleYields(dataSet, seenDatasets, dataProviderMethod);
    if (yieldsCandidate != null) {
      return yieldsCandidate;
    }
    PsiElement returnsCandidate = handleReturns(dataSet, seenDatasets, dataProviderMethod);
    if (returnsCandidate != null) {
      return returnsCandidate;
    }
    return null;
  }

  /**
   * Each yield's name is compared both as-is and shifted by seenDatasets. For example, if an
   * earlier provider had 3 entries, seenDatasets is 3, and a yield named "#0" here becomes "#3",
   * matching a dataSet of "#3".
   */
  private static @Nullable PsiElement handleYields(@NotNull String dataSet, IntRef seenDatasets, Method dataProviderMethod) {
    Collection<PhpYield> yields = PsiTreeUtil.findChildrenOfType(dataProviderMethod, PhpYield.class);
    if (yields.isEmpty()) {
      return null;
    }

    for (PhpYield yield : yields) {
      PhpMethodLocation dataSetLoc = PhpUnitRuntimeConfigurationProducer.extractDataSetInfoFromYield(yield);
      // Yields without a recognisable data set are skipped, but they still count in the increment
      // below.
      if (dataSetLoc == null) continue;
      String dataSetName = dataSetLoc.getDataSet();
      if (dataSetName == null) continue;

      if (dataSetName.equals(dataSet)) {
        return yield;
      }
      dataSetName = increaseIndex(dataSetName, seenDatasets.get());
      if (dataSetName.equals(dataSet)) {
        return yield;
      }
    }

    // On a miss, the counter advances by the number of yields so the next provider's indices
    // follow on.
    seenDatasets.set(seenDatasets.get() + yields.size());
    return null;
  }

  /**
   * Handles only providers with exactly one return statement. It returns either an array literal
   * directly, or a variable whose definition is an assignment from an array literal that passes
   * isReturnedValue.
   */
  private static @Nullable PsiElement handleReturns(@NotNull String dataSet, IntRef seenDatasets, Method dataProviderMethod) {
    Collection<PhpReturn> returns = PsiTreeUtil.findChildrenOfType(dataProviderMethod, PhpReturn.class);
    if (returns.size() != 1) {
      return null;
    }
    PhpReturn returnStatement = returns.iterator().next();
    PsiElement expr = returnStatement.getArgument();
    ArrayCreationExpression array = null;
    if (expr instanceof ArrayCreationExpression arrayCreationExpression) {
      array = arrayCreationExpression;
    }
    else if (expr instanceof Variable variable) {
      // Resolves the returned variable to its defining occurrence.
      PsiElement definition = variable.resolve();
      if (definition == null) {
        return null;
      }
      PsiElement parent = definition.getParent();
      if (parent == null) {
        return null;
      }
      // The variable's definition must sit inside an assignment. Any other parent ends the search.
      AssignmentExpression assignment = ObjectUtils.tryCast(parent, AssignmentExpression.class);
      if (assignment == null) {
        return null;
      }
      PhpPsiElement value = assignment.getValue();
      if (value instanceof ArrayCreationExpression arrayCreationExpression) {
        if (!PhpUnitRuntimeConfigurationProducer.isReturnedValue(arrayCreationExpression)) {
          return null;
        }
        array = arrayCreationExpression;
      }
    }
    if (array == null) {
      return null;
    }

    List<PhpPsiElement> children = new ArrayList<>();
    // Entries are copied into a list so their count can be added to seenDatasets after the loop.
    ArrayCreationExpressionImpl.children(array).forEach(children::add);
    for (PhpPsiElement child : children) {
      PsiElement key = null;
      if (child instanceof ArrayHashElement arrayHashElement) {
        key = arrayHashElement.getKey();
      }
      // Keyed entries yield their key as the name, and other entries are named by the producer's
      // own rules, which may give null.
      String dataSetName = PhpUnitRuntimeConfigurationProducer.extractDataSetName(key, array, child);
      if (dataSetName == null) continue;
      dataSetName = increaseIndex(dataSetName, seenDatasets.get());

      // For a keyed entry the key is returned. For a list entry holding an array literal, the
      // literal's first child is returned. Otherwise the entry itself is returned.
      if (dataSetName.equals(dataSet)) {
        if (child instanceof ArrayHashElement arrayHashElement) {
          return arrayHashElement.getKey();
        }
        else if (child.getFirstPsiChild() instanceof ArrayCreationExpression arrayCreationExpression) {
          return arrayCreationExpression.getFirstChild();
        }
        return child;
      }
    }

    // On a miss, the counter advances by every entry, including entries that had no name.
    seenDatasets.set(seenDatasets.get() + children.size());
    return null;
  }

  /**
   * Shifts numeric data set names only. For example "#2" with count 3 becomes "#5". Named sets
   * such as "two", or any count of 0, are returned unchanged. The text after "#" must parse as an
   * int, or Integer.parseInt throws NumberFormatException.
   */
  private static String increaseIndex(String dataSet, int count) {
    if (count > 0 && StringUtil.startsWith(dataSet, "#")) {
      return "#" + (Integer.parseInt(dataSet.substring(1)) + count);
    }
    return dataSet;
  }

  /**
   * primaryNavigationElement is used to get associated location
   * testDetectionElement is used to get test index
   *
   * @param primaryNavigationElement @NotNull
   * @param testDetectionElement @Nullable
   */
  public record LocationElementStore(@NotNull PsiElement primaryNavigationElement,
                                     @Nullable PsiElement testDetectionElement) {
    /**
     * Used when no data-set entry was found; the null testDetectionElement makes getLocation build
     * a plain location instead of a composite one.
     */
    public LocationElementStore(@NotNull PsiElement element) {
      this(element, null);
    }
  }
}
