/*
 * Builds a file-based index that maps each covered class, method or access-level target to the set
 * of tests that cover it. The indexer walks the test classes of a PHP file and gathers targets
 * through getCoveredPaths. That method reads @covers doc tags and the PHPUnit CoversClass and
 * CoversMethod attributes. The indexer then inverts the result into covered-target to test
 * entries. Doc tags are parsed token by token from the PhpDoc tree, with short class names
 * resolved against the element's namespace, while attribute arguments are accepted only as class
 * constants or string literals.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.testIntegration.TestFinderHelper;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionClassConstantArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keys are covered targets and values are the tests covering them, so a lookup goes from
 * production code to its tests rather than the other way round.
 */
public final class PhpUnitCoversIndex extends FileBasedIndexExtension<PhpPathInfo, Set<PhpPathInfo>> {

  /**
   * getName returns this same ID, so queries made through FileBasedIndex with KEY reach the data
   * produced by this extension.
   */
  @NonNls public static final ID<PhpPathInfo, Set<PhpPathInfo>> KEY = ID.create("php.unit.covers");

  /**
   * Fully qualified attribute names with a leading backslash, passed to getAttributes to select
   * only the PHPUnit coverage attributes.
   */
  private static final String PHPUNIT_COVERS_CLASS_ATTRIBUTE = "\\PHPUnit\\Framework\\Attributes\\CoversClass";
  private static final String PHPUNIT_COVERS_METHOD_ATTRIBUTE = "\\PHPUnit\\Framework\\Attributes\\CoversMethod";

  @Override
  public @NotNull ID<PhpPathInfo, Set<PhpPathInfo>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<PhpPathInfo, Set<PhpPathInfo>, FileContent> getIndexer() {
    return new DataIndexer<PhpPathInfo, Set<PhpPathInfo>, FileContent>() {
      @Override
      public @NotNull Map<PhpPathInfo, Set<PhpPathInfo>> map(final @NotNull FileContent inputData) {
        final Map<PhpPathInfo, Set<PhpPathInfo>> map = new HashMap<>();
        // PSI that is not a PhpFile yields an empty map, so such files contribute no entries.
        final PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
        if (file == null) {
          return map;
        }

        for (PhpClass testClass : PhpPsiUtil.findAllClasses(file)) {
          // Only classes that TestFinderHelper accepts as tests contribute values; other classes
          // in the same file are ignored.
          if (!TestFinderHelper.isTest(testClass)) {
            continue;
          }

          String testClassFQN = testClass.getFQN();

          // covered classes
          for (PhpPathInfo coveredPath : getCoveredPaths(testClass, null)) {
            // Class-level coverage maps the target to the test class itself; for example, FooTest
            // carrying @covers \App\Foo yields byClass(\App\Foo) -> {byClass(FooTest)}, and
            // computeIfAbsent lets several tests accumulate under one key.
            map.computeIfAbsent(coveredPath, (key) -> new HashSet<>()).add(PhpPathInfo.byClass(testClassFQN));
          }

          // Passed down so that method-level doc tags written without a class, such as "@covers
          // ::bar", can still be tied to a class.
          String defaultCoveredClassName = PhpUnitUtil.getDefaultCoveredClassName(testClass);
          // covered methods
          PhpClassHierarchyUtils.processMethods(testClass, testClass, (element, subClass, baseClass) -> {
            Method method = element;
            // Methods declared only through doc @method tags have no body or tags of their own to
            // read, so they are skipped; returning true keeps the traversal going.
            if (method instanceof PhpDocMethod) {
              return true;
            }

            for (PhpPathInfo coveredMethodPath : getCoveredPaths(method, defaultCoveredClassName)) {
              map.computeIfAbsent(coveredMethodPath, key -> new HashSet<>()).add(PhpPathInfo.byMethod(testClassFQN, method.getName()));
              // Each method-level target also registers the test class under the covered class, so
              // a lookup by class finds tests that cover only some of its methods.
              map.computeIfAbsent(PhpPathInfo.byClass(coveredMethodPath.getClassFQN()), key -> new HashSet<>())
                .add(PhpPathInfo.byClass(testClassFQN));
            }

            return true;
          }, true, false);
        }

        return map;
      }
    };
  }

  /**
   * Results from doc tags and from attributes are merged into one set; the default class only
   * affects doc tags, because the attributes always name their class explicitly.
   */
  public static @NotNull Set<PhpPathInfo> getCoveredPaths(@NotNull PhpNamedElement element, @Nullable String defaultCoveredClassFQN) {
    Set<PhpPathInfo> result = new HashSet<>();
    result.addAll(getCoveredPathsFromDocComment(element, defaultCoveredClassFQN));
    result.addAll(getCoveredPathsFromAttributes(element));
    return result;
  }

  /**
   * Extracts paths to classes and methods covered by the test from the doc comment.
   */
  private static @NotNull Set<PhpPathInfo> getCoveredPathsFromDocComment(@NotNull PhpNamedElement element,
                                                                         @Nullable String defaultCoveredClassFQN) {
    Set<PhpPathInfo> result = new HashSet<>();
    PhpDocCommentImpl comment = (PhpDocCommentImpl)element.getDocComment();
    if (comment != null) {
      // The element's namespace is used later to resolve class names in tags that are not
      // qualified.
      String namespaceName = element.getNamespaceName();
      for (PhpDocCoversTag tag : comment.getDocTagByClass(PhpDocCoversTag.class)) {
        ContainerUtil.addIfNotNull(result, parseCoveredPath(tag, defaultCoveredClassFQN, namespaceName));
      }
    }
    return result;
  }

  /**
   * Extracts paths to classes and methods covered by the test from attributes.
   */
  private static @NotNull Set<PhpPathInfo> getCoveredPathsFromAttributes(@NotNull PhpNamedElement element) {
    Set<PhpPathInfo> result = new HashSet<>();
    if (!(element instanceof PhpAttributesOwner)) {
      return result;
    }

    // CoversClass attributes contribute class paths, and the CoversMethod loop below contributes
    // method paths.
    for (PhpAttribute coversAttribute : ((PhpAttributesOwner)element).getAttributes(PHPUNIT_COVERS_CLASS_ATTRIBUTE)) {
      PhpPathInfo phpPathInfo = getClassFqnFromClassAttribute(coversAttribute);
      if (phpPathInfo != null) {
        result.add(phpPathInfo);
      }
    }

    for (PhpAttribute coversAttribute : ((PhpAttributesOwner)element).getAttributes(PHPUNIT_COVERS_METHOD_ATTRIBUTE)) {
      PhpPathInfo phpPathInfo = getClassFqnFromMethodAttribute(coversAttribute);
      if (phpPathInfo != null) {
        result.add(phpPathInfo);
      }
    }

    return result;
  }

  private static @Nullable PhpPathInfo getClassFqnFromClassAttribute(PhpAttribute coversAttribute) {
    // The argument is found by name "className" or at position 0. A class constant such as
    // Foo::class gives its FQN directly, and a string literal like 'App\Foo' is unquoted and
    // turned into an FQN; any other argument kind yields null.
    PhpExpectedFunctionArgument argument = PhpUnitDataProvidersIndex.getAttributeArgument(coversAttribute, "className",0);
    if (argument == null) {
      return null;
    }

    PhpExpectedFunctionClassConstantArgument classConstantArg = ObjectUtils.tryCast(argument, PhpExpectedFunctionClassConstantArgument.class);
    if (classConstantArg != null) {
      return PhpPathInfo.byClass(classConstantArg.getClassFqn());
    }

    PhpExpectedFunctionScalarArgument classNameArg = ObjectUtils.tryCast(argument, PhpExpectedFunctionScalarArgument.class);
    if (classNameArg != null && classNameArg.isStringLiteral()) {
      return PhpPathInfo.byClass(PhpLangUtil.toFQN(StringUtil.unquoteString(classNameArg.getValue())));
    }

    return null;
  }

  private static @Nullable PhpPathInfo getClassFqnFromMethodAttribute(PhpAttribute coversAttribute) {
    PhpExpectedFunctionArgument classArgument = PhpUnitDataProvidersIndex.getAttributeArgument(coversAttribute, "className",0);
    PhpExpectedFunctionArgument methodArgument = PhpUnitDataProvidersIndex.getAttributeArgument(coversAttribute, "methodName",1);
    // Both the class and the method argument must be present, otherwise the attribute contributes
    // nothing.
    if (classArgument == null || methodArgument == null) {
      return null;
    }

    String classFqn = getClassFqnFromClassNameArgument(classArgument);
    if (classFqn == null) {
      return null;
    }

    PhpExpectedFunctionScalarArgument methodNameArg = ObjectUtils.tryCast(methodArgument, PhpExpectedFunctionScalarArgument.class);
    // The method name is accepted only as a string literal and is stored unquoted, without any FQN
    // conversion.
    if (methodNameArg != null && methodNameArg.isStringLiteral()) {
      return PhpPathInfo.byMethod(classFqn, StringUtil.unquoteString(methodNameArg.getValue()));
    }

    return null;
  }

  /**
   * Applies the same class-constant or string-literal rules as getClassFqnFromClassAttribute but
   * returns the bare FQN for use in a method path.
   */
  private static @Nullable String getClassFqnFromClassNameArgument(PhpExpectedFunctionArgument classArgument) {
    PhpExpectedFunctionClassConstantArgument classConstantArg = ObjectUtils.tryCast(classArgument, PhpExpectedFunctionClassConstantArgument.class);
    if (classConstantArg != null) {
      return classConstantArg.getClassFqn();
    }

    PhpExpectedFunctionScalarArgument classNameArg = ObjectUtils.tryCast(classArgument, PhpExpectedFunctionScalarArgument.class);
    if (classNameArg != null && classNameArg.isStringLiteral()) {
      return PhpLangUtil.toFQN(StringUtil.unquoteString(classNameArg.getValue()));
    }

    return null;
  }

  private static @Nullable PhpPathInfo parseCoveredPath(@NotNull PhpDocCoversTag tag,
                                                        @Nullable String defaultCoveredClassFQN,
                                                        @NotNull String namespaceName) {
    // A PhpDocRef value begins with a class, optionally after a namespace reference. If that is
    // followed by DOC_STATIC and an identifier, as in "\App\Foo::bar", the result is
    // byMethod(\App\Foo, bar). If DOC_STATIC is followed by a DOC_LAB, as in "Foo::<public>", the
    // result is an access path. Otherwise it is the plain class.
    PhpPsiElement tagValue = tag.getFirstPsiChild();
    if (tagValue instanceof PhpDocRef) {
      PsiElement firstChild = tagValue.getFirstChild();
      PsiElement classIdentifier = PhpPsiUtil.isOfType(firstChild, PhpElementTypes.NS_REFERENCE)
                                   ? getNextSibling(firstChild, PhpDocTokenTypes.DOC_IDENTIFIER)
                                   : firstChild;
      String coveredClassFQN = getCoveredClassFqn(classIdentifier, namespaceName);

      if (coveredClassFQN != null) {
        PsiElement docStatic = getNextSibling(classIdentifier, PhpDocTokenTypes.DOC_STATIC);
        if (docStatic != null) {
          PsiElement methodIdentifier = getNextSibling(docStatic, PhpDocTokenTypes.DOC_IDENTIFIER);
          if (methodIdentifier != null) {
            return PhpPathInfo.byMethod(coveredClassFQN, methodIdentifier.getText());
          }

          PsiElement docLab = getNextSibling(docStatic, PhpDocTokenTypes.DOC_LAB);
          if (docLab != null) {
            String accessValue = getTextBeforeFirstWhitespace(docLab);
            if (StringUtil.startsWith(accessValue, "<")) {
              return parseCoveredAccess(accessValue, coveredClassFQN);
            }
          }
        }

        return PhpPathInfo.byClass(coveredClassFQN);
      }
    }
    else if (defaultCoveredClassFQN != null && PhpPsiUtil.isOfType(tagValue, PhpDocElementTypes.phpDocTagValue)) {
      PsiElement firstChild = tagValue.getFirstChild();
      if (PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_STATIC)) {
        PsiElement methodIdentifier = getNextSibling(firstChild, PhpDocTokenTypes.DOC_IDENTIFIER);
        if (methodIdentifier != null) {
          return PhpPathInfo.byMethod(defaultCoveredClassFQN, methodIdentifier.getText());
        }
      }
    }

    return null;
  }

  /**
   * Only the immediate next sibling is examined, so any token of another type in between,
   * including whitespace, makes the result null.
   */
  private static @Nullable PsiElement getNextSibling(@Nullable PsiElement element, @NotNull IElementType type) {
    if (element == null) {
      return null;
    }

    PsiElement sibling = element.getNextSibling();
    return PhpPsiUtil.isOfType(sibling, type) ? sibling : null;
  }

  private static @Nullable String getCoveredClassFqn(@Nullable PsiElement classIdentifier,
                                                     @NotNull String baseNamespaceName) {
    // Anything other than a DOC_IDENTIFIER yields null, so the caller falls through and returns no
    // path.
    if (PhpPsiUtil.isOfType(classIdentifier, PhpDocTokenTypes.DOC_IDENTIFIER)) {
      PsiElement namespace = classIdentifier.getPrevSibling();
      if (PhpPsiUtil.isOfType(namespace, PhpElementTypes.NS_REFERENCE)) {
        // A preceding namespace reference is made fully qualified and joined with the identifier,
        // so the element's own namespace is ignored in this case.
        return PhpLangUtil.concat(PhpLangUtil.toFQN(namespace.getText()), classIdentifier.getText());
      }
      else {
        // resolve name to its FQN
        return PhpLangUtil.concat(baseNamespaceName, classIdentifier.getText());
      }
    }

    return null;
  }

  private static @NotNull String getTextBeforeFirstWhitespace(@NotNull PsiElement docLab) {
    StringBuilder result = new StringBuilder();
    // The access label may be split across several tokens, so the text of DOC_LAB and its
    // following siblings is joined until the first whitespace token, giving e.g. "<!private>".
    for (PsiElement child = docLab; child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.WHITE_SPACE)) {
        break;
      }
      result.append(child.getText());
    }
    return result.toString();
  }

  private static @Nullable PhpPathInfo parseCoveredAccess(@NotNull String coveredAccess, @NotNull String coveredClassFQN) {
    // Strings shorter than three characters, such as "<>", cannot hold a keyword between the
    // brackets and are rejected.
    if (coveredAccess.length() < 3) {
      return null;
    }

    boolean inverseAccess = coveredAccess.charAt(1) == '!';
    // The first character and the last character are dropped, plus the '!' when present:
    // "<!private>" gives inverse=true and "private", while "<public>" gives inverse=false and
    // "public".
    String access = coveredAccess.substring(inverseAccess ? 2 : 1, coveredAccess.length() - 1);

    boolean isAccessValid =
      StringUtil.equals("public", access) || StringUtil.equals("protected", access) || StringUtil.equals("private", access);
    // Only the three PHP visibility keywords are accepted; any other label produces no path.
    return isAccessValid ? PhpPathInfo.byAccess(coveredClassFQN, access, inverseAccess) : null;
  }

  @Override
  public @NotNull KeyDescriptor<PhpPathInfo> getKeyDescriptor() {
    return PhpPathInfoDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Set<PhpPathInfo>> getValueExternalizer() {
    return PhpPathInfoSetExternalizer.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Changing this number makes the platform discard stored data and reindex, which is needed
    // whenever the keys, values or indexing rules change.
    return 5;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    // Reuses the PHP file filter defined for PhpConstantNameIndex, so the same set of files is fed
    // to this indexer.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // The indexer reads the PSI of each file, so its content must be available when map is called.
    return true;
  }

}
