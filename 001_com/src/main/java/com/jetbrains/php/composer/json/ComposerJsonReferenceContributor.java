/*
 * Makes string literals in composer.json navigable by registering reference providers, each paired
 * with a pattern that picks the literals it handles. URL values get web references. Other values
 * outside package sections get file or directory references, resolved from the file's own
 * directory and, in scripts, also from vendor/bin. Every value also gets a PHP class or
 * Class::method reference and a reference to a sibling "@name" script. Keys inside package
 * sections resolve to directories under the vendor directory, but only while that directory
 * exists.
 */
package com.jetbrains.php.composer.json;

import com.intellij.json.JsonElementTypes;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.paths.WebReference;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerJsonReferenceContributor extends PsiReferenceContributor {
  @NotNull
  private static PsiElementPattern.Capture<JsonStringLiteral> createUrlPattern() {
    // Accepts value literals in composer.json whose whole unquoted text is a URL. These literals
    // also satisfy the file path pattern, so the file path provider has to skip them itself.
    return PlatformPatterns.psiElement(JsonStringLiteral.class).with (new PatternCondition<JsonStringLiteral>("composer.json url") {
      @Override
      public boolean accepts(@NotNull JsonStringLiteral literal,
                             ProcessingContext context) {
        return PhpComposerJsonUtils.isValueLiteral(literal) &&
               PhpComposerJsonUtils.insideComposerJson(literal) &&
               matchesUrl(literal);
      }
    });
  }

  @NotNull
  private static PsiElementPattern.Capture<JsonStringLiteral> createPhpReferencePattern() {
    // Has no URL or section check, so every value literal in composer.json, including paths and
    // URLs, reaches both providers registered with this pattern. Text that names no class, method
    // or script simply resolves to nothing.
    return PlatformPatterns.psiElement(JsonStringLiteral.class).with (new PatternCondition<JsonStringLiteral>("composer.json PHP class/method") {
      @Override
      public boolean accepts(@NotNull JsonStringLiteral literal,
                             ProcessingContext context) {
        return PhpComposerJsonUtils.isValueLiteral(literal) &&
               PhpComposerJsonUtils.insideComposerJson(literal);
      }
    });
  }

  @NotNull
  private static PsiElementPattern.Capture<JsonStringLiteral> createComposerPackagePattern() {
    return PlatformPatterns.psiElement(JsonStringLiteral.class).with (new PatternCondition<JsonStringLiteral>("composer.json package") {
      @Override
      public boolean accepts(@NotNull JsonStringLiteral literal,
                             ProcessingContext context) {
        // Matches keys, not values, inside a packages section, so a package name such as a key
        // under a require object becomes a path into the vendor directory.
        return PhpComposerJsonUtils.insideComposerJson(literal) &&
               PhpComposerJsonUtils.insidePackagesSection(literal) &&
               PhpComposerJsonUtils.isKeyLiteral(literal);
      }
    });
  }

  /**
   * Only a double-quoted literal can match, and only when its entire unquoted text matches
   * URLUtil.URL_PATTERN. A literal with no AST node, or any other first token, yields false.
   */
  private static boolean matchesUrl(@NotNull PsiElement literal) {
    ASTNode node = literal.getNode();
    if (node != null) {
      final LeafPsiElement element = ObjectUtils.tryCast(node.getFirstChildNode(), LeafPsiElement.class);

      if (element != null && element.getElementType() == JsonElementTypes.DOUBLE_QUOTED_STRING) {
        return URLUtil.URL_PATTERN.matcher(StringUtil.unquoteString(element.getText())).matches();
      }
    }
    return false;
  }

  @NotNull
  private static PsiElementPattern.Capture<JsonStringLiteral> createFilePathPattern() {
    return PlatformPatterns.psiElement(JsonStringLiteral.class).with (new PatternCondition<JsonStringLiteral>("composer.json file path") {
      @Override
      public boolean accepts(@NotNull JsonStringLiteral literal,
                             ProcessingContext context) {
        return PhpComposerJsonUtils.isValueLiteral(literal) &&
               PhpComposerJsonUtils.insideComposerJson(literal) &&
               !PhpComposerJsonUtils.insidePackagesSection(literal);
      }
    });
  }

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(createUrlPattern(), new PsiReferenceProvider() {
      @Override
      public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element,
                                                                      @NotNull ProcessingContext context) {
        return new PsiReference[]{new WebReference(element)};
      }
    });

    registrar.registerReferenceProvider(createFilePathPattern(), new PsiReferenceProvider() {
      @Override
      public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element,
                                                                      @NotNull ProcessingContext context) {
        // The URL provider already gave this literal a WebReference, so no file references are
        // added.
        if (matchesUrl(element)) {
          return PsiReference.EMPTY_ARRAY;
        }
        // Splitting the unquoted text on single spaces gives each word of a script line its own
        // reference set; for example, "bin/tool arg" produces sets for "bin/tool" and "arg".
        String text = StringUtil.unquoteString(element.getText());
        PsiReference[] references = StringUtil.split(text, " ").stream()
          .flatMap(path -> {
            // The start offset is the word's position in the unquoted text plus one for the
            // opening quote, because reference ranges are relative to the literal including its
            // quotes. For example, in "a b" the word b starts at index 2 of the unquoted text, so
            // its set begins at offset 3.
            FileReferenceSet refSet = new FileReferenceSet(path, element, StringUtil.indexOf(text, path) + 1, this, true, true) {
              @Override
              protected Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
                // Resolution still happens everywhere, but completion is offered only in sections
                // that accept paths, and it lists only directories unless allowFiles permits
                // files.
                if (!PhpComposerJsonUtils.insideFilesSupportedSections(element)) {
                  return Conditions.alwaysFalse();
                }
                return PhpComposerJsonUtils.allowFiles(element) ? Conditions.alwaysTrue() : DIRECTORY_FILTER;
              }

              @Override
              public boolean supportsExtendedCompletion() {
                return false;
              }
            };
            // Replaces the default resolution roots with the directory containing composer.json.
            // Inside the scripts section, vendor/bin is added as a second root when the library
            // service reports a vendor directory and that directory holds a bin subdirectory;
            // addIfNotNull drops whichever of these is absent.
            refSet.addCustomization(FileReferenceSet.DEFAULT_PATH_EVALUATOR_OPTION, (Function<PsiFile, Collection<PsiFileSystemItem>>)file -> {
              final PsiDirectory containingDirectory = file.getContainingDirectory();
              final List<PsiFileSystemItem> fileSystemItems = new SmartList<>();
              ContainerUtil.addIfNotNull(fileSystemItems, containingDirectory);

              if (PhpComposerJsonUtils.insideScriptsSection(element)) {
                ComposerLibraryService service = ComposerLibraryServiceFactory.getInstance(file.getProject(), element);
                VirtualFile vendorDir = service.refreshVendorDir(false, null);
                if (vendorDir != null) {
                  PsiDirectory directory = element.getManager().findDirectory(vendorDir);
                  if (directory != null) {
                    ContainerUtil.addIfNotNull(fileSystemItems, directory.findSubdirectory("bin"));
                  }
                }
              }
              return fileSystemItems;
            });
            // flatMap merges the references of all words into the one array returned for the
            // literal.
            return Arrays.stream(refSet.getAllReferences());
          })
          .toArray(PsiReference[]::new);
        return references;
      }
    });

    registrar.registerReferenceProvider(createPhpReferencePattern(), new PsiReferenceProvider() {
      @Override
      public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element,
                                                                      @NotNull ProcessingContext context) {
        return new PsiReference[]{new PhpScriptsComposerReference(element)};
      }
    });

    // References from "@name" script entries to sibling script properties
    registrar.registerReferenceProvider(createPhpReferencePattern(), new PsiReferenceProvider() {
      @Override
      public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element,
                                                                      @NotNull ProcessingContext context) {
        String text = element.getText();
        // Uses the raw text with quotes, so the range runs from just after the opening quote to
        // the first space, or to the closing quote when there is none. For example, "@test --x"
        // gives range [1,6), which covers @test, and "@build" gives [1,7). The range keeps the
        // "@".
        int endOffset = text.contains(" ") ? text.indexOf(" ") : text.length() - 1;
        PsiReference[] references =  new PsiReference[] {
          new PhpScriptsAliasesComposerReference(element, endOffset > 0 ? TextRange.create(1, endOffset) : TextRange.EMPTY_RANGE)
        };
        return references;
      }

    });

    registrar.registerReferenceProvider(createComposerPackagePattern(), new PsiReferenceProvider() {
      @Override
      public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element,
                                                                      @NotNull ProcessingContext context) {
        // Without an existing vendor directory, package keys get no references at all.
        ComposerLibraryService instance = ComposerLibraryServiceFactory.getInstance(element.getProject(), element);
        if (instance.vendorDirExists()) {
          // The whole key is read as a relative path, so a key of the form vendor-name/package
          // resolves segment by segment to the matching directories. The references are soft, so
          // packages that are not installed are not reported as errors; they offer no completion
          // and refuse relative/absolute conversion.
          FileReferenceSet refSet = new FileReferenceSet(element) {
            @Override
            protected Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
              return Conditions.alwaysFalse();
            }

            @Override
            protected boolean isSoft() {
              return true;
            }

            @Override
            public boolean couldBeConvertedTo(boolean relative) {
              return false;
            }
          };
          refSet.addCustomization(FileReferenceSet.DEFAULT_PATH_EVALUATOR_OPTION, (Function<PsiFile, Collection<PsiFileSystemItem>>)file -> {
            // The vendor directory is asked for again at resolve time and is used only while its
            // VirtualFile is still valid; otherwise the set has no root and nothing resolves.
            VirtualFile vendorDir = instance.refreshVendorDir(false, null);
            if (vendorDir != null && vendorDir.isValid()) {
              return Collections.singleton(element.getManager().findDirectory(vendorDir));
            }
            return Collections.emptyList();
          });
          return refSet.getAllReferences();
        }
        return PsiReference.EMPTY_ARRAY;
      }
    });
  }

  public static class PhpScriptsAliasesComposerReference extends PsiReferenceBase<PsiElement> {
    public PhpScriptsAliasesComposerReference(@NotNull PsiElement element, TextRange rangeInElement) {
      super(element, rangeInElement);
    }

    @Override
    public @Nullable PsiElement resolve() {
      JsonStringLiteral literal = ObjectUtils.tryCast(myElement, JsonStringLiteral.class);
      // getValue returns the literal's content without quotes; a non-string element or empty
      // content resolves to nothing.
      final String referenceText = literal != null ? literal.getValue() : null;
      if (StringUtil.isEmpty(referenceText)) {
        return null;
      }

      if (StringUtil.unquoteString(referenceText).startsWith("@")) {
        // Drops the leading "@" and keeps the text up to the first space, so "@lint --fix" looks
        // up the property named lint.
        String refName = StringUtil.trimStart(referenceText, "@");
        if (refName.contains(" ")) {
          refName = refName.split(" ")[0];
        }
        JsonProperty property = PhpPsiUtil.getParentOfClass(literal, JsonProperty.class);
        if (property != null) {
          JsonObject object = ObjectUtils.tryCast(property.getParent(), JsonObject.class);
          if (object != null) {
            for (JsonProperty jsonProperty : object.getPropertyList()) {
              // The enclosing property itself is skipped, so a script cannot resolve to itself.
              // The first sibling with a matching name wins.
              if (jsonProperty != property && refName.equals(jsonProperty.getName())) {
                return jsonProperty;
              }
            }
          }
        }
      }
      return null;
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      // The reference range includes the "@", so the new name is prefixed with it to keep the
      // value an alias after a rename.
      return super.handleElementRename("@" + newElementName);
    }
  }

  /**
   * Resolves a value either as a PHP class name or as a Class::method pair, looked up through
   * PhpIndex by fully qualified name.
   */
  public static class PhpScriptsComposerReference extends PhpCallbackReferenceBase {

    public static final String SEPARATOR = "::";

    public PhpScriptsComposerReference(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      JsonStringLiteral literal = ObjectUtils.tryCast(myElement, JsonStringLiteral.class);
      final String referenceText = literal != null ? literal.getValue() : null;
      if (StringUtil.isEmpty(referenceText)) {
        return ResolveResult.EMPTY_ARRAY;
      }
      PhpIndex index = PhpIndex.getInstance(myElement.getProject());
      // Only the first "::" splits the text. For example, "App\Installer::postInstall" looks up
      // every class indexed as \App\Installer and collects each one's postInstall method; the set
      // drops duplicate results.
      if (referenceText.contains(SEPARATOR)) {
        Set<ResolveResult> results = new HashSet<>();
        int indexOfSeparator = referenceText.indexOf(SEPARATOR);
        for (PhpClass aClass : index.getAnyByFQN(PhpLangUtil.toFQN(referenceText.substring(0, indexOfSeparator)))) {
          Method method = aClass.findMethodByName(referenceText.substring(indexOfSeparator + 2));
          if (method != null) {
            results.add(new PsiElementResolveResult(method));
          }
        }
        return results.toArray(ResolveResult.EMPTY_ARRAY);
      }

      // Text without "::" is looked up as a class FQN in its entirety. Ordinary strings such as
      // paths match no class and return the empty array.
      Collection<PhpClass> classes = index.getAnyByFQN(PhpLangUtil.toFQN(referenceText));
      if (!classes.isEmpty()) {
        return PsiElementResolveResult.createResults(classes);
      }

      return ResolveResult.EMPTY_ARRAY;
    }
  }

}
