/*
 * Builds the PHP documentation shown by the IDE: hover navigation text, quick documentation
 * popups, rendered doc comments in the editor, external documentation URLs and targets for links
 * inside docs. getDocSource picks a PhpDocSource implementation from the element's PSI type, and
 * getText asks that source for title, return type, description and tag data, assembling HTML from
 * a definition block, a content div and a table of section rows. A single flag separates quick-doc
 * mode from rendered-doc mode; each mode adds or drops its own groups of sections. The tag-name
 * lists decide which doc tags already have their own section, so only the rest appear as generic
 * rows.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.codeInspection.actions.InspectionElement;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpDocRefReferenceContributor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplatesCustomDocTagValueStubProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless provider: every helper is static and the only fields are constant lists and the
 * logger, so one instance can serve any number of requests.
 */
public class PhpDocumentationProvider implements DocumentationProvider {

  /**
   * Template tag names from the generics provider; isKnownTag uses them to keep template tags out
   * of the generic unknown-tag rows.
   */
  public static final List<String> TEMPLATE_TAGS = List.of(PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames());

  /**
   * Property tag names derived by the generics stub provider from the three base names; they have
   * their own rendered section, so they are excluded from unknown-tag rows.
   */
  public static final List<String> PROPERTY_TAGS = List.of(
    PhpGenericsTemplatesCustomDocTagValueStubProvider.getTagNamesWithSuffixes("property", "property-read", "property-write")
  );

  public static final List<String> THROWS_TAGS =
    List.of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getTagNamesWithSuffixes("throws"));

  public static final List<String> RETURN_TAGS =
    List.of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getTagNamesWithSuffixes("return"));

  public static final List<String> PARAM_TAGS =
    List.of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getTagNamesWithSuffixes("param", "var", "global"));

  /**
   * Tags that the renderer either shows elsewhere or deliberately hides; isKnownTag matches names
   * by exact, case-sensitive equality, which is why both spellings of the inheritdoc tag are
   * listed.
   */
  public static final List<String> KNOWN_TAGS =
    List.of("@deprecated", "@internal", "@since", "@see", "@link", "@author", "@version", "@package", "@since", "@uses", "@inheritdoc",
            "@inheritDoc", "@code", "@xglobal", "@dataProvider", "@covers", "@coversDefaultClass", "@depends", "method", "phpstan-method",
            "psalm-method", "@final");

  private static final Logger LOG = Logger.getInstance(PhpDocumentationProvider.class);

  @Override
  public @Nullable @Nls String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    // The hover text is the source title with code and break tags stripped, followed by " : " and
    // the raw return type when one exists; for example a title of "<code>foo</code>" and a return
    // type of "int" give "foo : int".
    PhpDocSource source = getDocSourceFor(element, originalElement);
    if (source == null) return null;

    HtmlBuilder infoBuf = new HtmlBuilder();
    infoBuf.appendRaw(preparePlainText(source.getTitle()));
    String returnType = source.getReturnType();
    if (StringUtil.isNotEmpty(returnType)) {
      infoBuf.append(" : ").appendRaw(returnType);
    }
    return infoBuf.toString();
  }

  /**
   * Removes only the exact lowercase forms "<code>", "</code>" and "<br>"; replaceAll takes a
   * regex, but this pattern has no metacharacters, so it behaves like a literal replace, and
   * variants such as "<br/>" are left in place.
   */
  @NlsSafe
  private static String preparePlainText(@NlsSafe String text) {
    String result = text.replace("<code>", "").replace("</code>", "");
    result = result.replaceAll("<br>", "");
    return result;
  }

  @Override
  public @Nls @Nullable String generateRenderedDoc(@NotNull PsiDocCommentBase comment) {
    // Two candidate targets: the comment's direct owner cast to a PHP element, and an owner or
    // nested named element that getValidOwnerForDocRendering accepts. With neither, nothing is
    // rendered.
    PhpPsiElement directCommentOwner = ObjectUtils.tryCast(comment.getOwner(), PhpPsiElement.class);
    PsiElement validOwner = getValidOwnerForDocRendering(comment);
    if (directCommentOwner == null && validOwner == null) {
      return null;
    }

    // An accepted owner goes through the full source-selection path; otherwise a default source is
    // bound to this exact comment, so text is still rendered for an owner that no specific source
    // handles.
    if (validOwner != null) {
      return getText(validOwner, validOwner, true);
    }

    PhpDocSource source = new PhpDefaultDocSource(directCommentOwner, true, (PhpDocComment)comment);
    return getText(source, directCommentOwner, directCommentOwner, true);
  }

  @Override
  public void collectDocComments(@NotNull PsiFile file, @NotNull Consumer<? super @NotNull PsiDocCommentBase> sink) {
    // Non-PHP files contribute nothing; in PHP files every PhpDocComment descendant that passes
    // isValidComment is handed to the sink for inline rendering.
    if (!(file instanceof PhpFile)) return;

    ContainerUtil.filter(PsiTreeUtil.findChildrenOfType(file, PhpDocComment.class), comment -> isValidComment(comment))
      .forEach(sink);
  }

  /**
   * A comment can be rendered when it has an owner, or when an owner-based render target can be
   * found for it.
   */
  private static boolean isValidComment(PhpDocComment comment) {
    return comment.getOwner() != null || getValidOwnerForDocRendering(comment) != null;
  }

  /**
   * Finds the element whose documentation should be rendered for this comment. First the owner
   * itself is accepted if its doc source reports a doc comment. Failing that, the first
   * PhpNamedElement found among the owner's descendants is accepted only if that element's own doc
   * comment is this comment; later named descendants are not checked.
   */
  private static @Nullable PsiElement getValidOwnerForDocRendering(PsiDocCommentBase comment) {
    if (!(comment instanceof PhpDocComment)) {
      return null;
    }

    PsiElement owner = comment.getOwner();
    if (owner == null) {
      return null;
    }

    PhpDocSource source = getDocSourceFor(owner, owner);
    if (source != null && source.getDocComment() != null) {
      return owner;
    }

    PhpNamedElement element = PsiTreeUtil.findChildOfType(owner, PhpNamedElement.class);
    if (element != null && comment.equals(element.getDocComment())) {
      return element;
    }
    return null;
  }

  private static @NlsSafe @Nullable String getText(@NotNull PsiElement element,
                                                   @NotNull PsiElement originalElement,
                                                   boolean isGenerationForRenderedDoc) {
    // Rendered-doc requests build the source in rendered mode; quick-doc requests use the public
    // quick-doc entry point, which passes false.
    PhpDocSource source = isGenerationForRenderedDoc
                          ? getDocSource(element, originalElement, true)
                          : getDocSourceFor(element, originalElement);
    if (source == null) return null;

    return getText(source, element, originalElement, isGenerationForRenderedDoc);
  }

  /**
   * Returns true when the quick-doc popup should be suppressed. Named elements and variable
   * references always get documentation. Otherwise the nearest PhpReference at or above
   * originalElement, searched no further than the enclosing Statement, suppresses docs when its
   * name is a primitive type such as int. Array literals, list-style multi-assignments and array
   * index expressions are also suppressed.
   */
  private static boolean doNotGenerateQuickDoc(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    if (element instanceof PhpNamedElement || originalElement instanceof PhpNamedElement) {
      return false;
    }
    PhpReference ref = PhpPsiUtil.getParentByCondition(originalElement, false, PhpReference.INSTANCEOF, Statement.INSTANCEOF);
    if (ref instanceof Variable) {
      return false;
    }
    return (ref != null && PhpType.isPrimitiveType(ref.getName()))
           || element instanceof ArrayCreationExpression
           || element instanceof MultiassignmentExpression
           || element instanceof ArrayIndex;
  }

  /**
   * Builds the HTML in a fixed order: container info and definition (quick doc only), description,
   * var doc (rendered only), then one table holding signature, deprecation, internal, custom,
   * template, parameter, return and throws rows. Rendered-only rows for properties, methods and
   * test tags follow, then package, version, uses, since, links and see-also rows. Author and
   * unknown tags (rendered only), the final tag and the source path (quick doc only) come last.
   */
  private @Nullable @NlsSafe
  static String getText(PhpDocSource source,
                        @NotNull PsiElement element,
                        @NotNull PsiElement originalElement,
                        boolean isGenerationForRenderedDoc) {
    // Suppression applies only to quick doc; rendered comments are always generated.
    if (doNotGenerateQuickDoc(element, originalElement) && !isGenerationForRenderedDoc) {
      return null;
    }
    // Throwing IndexNotReadyException during indexing tells the caller that documentation is
    // unavailable for now, rather than returning text built without index data.
    if (DumbService.isDumb(element.getProject())) {
      throw IndexNotReadyException.create();
    }

    StringBuilder buffer = new StringBuilder();

    // This reference feeds both the inferred-type fallback in the definition line and the internal
    // signature row.
    PhpReference ref = PhpPsiUtil.getParentByCondition(originalElement, false, PhpReference.INSTANCEOF, Statement.INSTANCEOF);

    try {
      if (!isGenerationForRenderedDoc) {
        final HtmlChunk.Element containerInfo = source.getContainerInfo();
        if (containerInfo != null) {
          buffer.append(containerInfo);
        }

        buffer.append("<div class='definition'><pre>");
        buffer.append(source.getTitle());
        String returnType = source.getReturnType();
        if (StringUtil.isNotEmpty(returnType)) {
          buffer.append(": ").append(returnType);
        }
        else if (ref != null) {
          String globalReturnType = ref.getGlobalType().toString();
          if (StringUtil.isNotEmpty(globalReturnType)) {
            buffer.append(": <i>").append(globalReturnType).append("</i>");
          }
        }
        buffer.append("</pre></div>");
      }

      String description = source.getDescription();
      if (StringUtil.isNotEmpty(description)) {
        buffer.append("<div class='content'>").append(description).append("</div>");
      }

      // Variable documentation is shown only in rendered comments.
      if (isGenerationForRenderedDoc) {
        String varDoc = source.getVar();
        if (varDoc != null) {
          buffer.append(varDoc);
        }
      }

      buffer.append("<table class='sections'>");

      // The signature row is a diagnostic shown only in internal mode, never in unit tests or
      // rendered comments.
      if (ApplicationManager.getApplication().isInternal() &&
          !ApplicationManager.getApplication().isUnitTestMode() &&
          !isGenerationForRenderedDoc) {

        addSection(buffer, "Signature:", getSignature(ref, element));
      }

      // A deprecated element with no explanation gets a header-only row; otherwise the header is
      // followed by a colon and the explanation. The internal block below uses the same pattern.
      if (source.isDeprecated()) {
        String content = source.getDeprecationInfo();
        if (StringUtil.isEmpty(content)) {
          addSection(buffer, "<u><b>Deprecated</b></u>");
        }
        else {
          addSection(buffer, "<u><b>Deprecated</b></u>:", content);
        }
      }

      if (source.isInternal()) {
        String content = source.getInternalInfo();
        if (StringUtil.isEmpty(content)) {
          addSection(buffer, "<u><b>Internal</b></u>");
        }
        else {
          addSection(buffer, "<u><b>Internal</b></u>:", content);
        }
      }

      // Custom sections are listed only in the popup, not in rendered comments.
      if (!isGenerationForRenderedDoc) {
        for (PhpDocSection section : source.getCustomSections()) {
          addSection(buffer, section.getName() + ":", section.getContent());
        }
      }

      addSection(buffer, "Templates:", source.getGenerics());
      addSection(buffer, "Parameters:", source.getParameters());
      addSection(buffer, "Returns:", source.getReturn());
      addSection(buffer, "Throws:", source.getThrows());

      if (isGenerationForRenderedDoc) {
        addSection(buffer, "Properties:", source.getProperties());
        addSection(buffer, "Methods:", source.getMethods());
        addSection(buffer, "Data providers:", source.getDataProvider());
        addSection(buffer, "Covers:", source.getCovers());
        addSection(buffer, "Covers default class:", source.getCoversDefaultClass());
        addSection(buffer, "Depends:", source.getDepends());
      }

      // The package row joins package and subpackage with a slash; for example "Core" and "Util"
      // give "Core/Util", and a missing subpackage leaves just "Core".
      final String packageName = source.getPackage();
      if (packageName != null) {
        final String subpackage = source.getSubpackage();
        addSection(buffer, "Package:", source.getPackage() + (subpackage == null ? "" : "/" + subpackage));
      }

      addSection(buffer, "Version:", source.getVersion());
      addSection(buffer, "Uses:", source.getUses());
      addSection(buffer, "Since:", source.getSince());
      addSection(buffer, "Links:", source.getLinks());
      addSection(buffer, "See also:", source.getSeeItems());

      // Only rendered comments show the author and every tag that no other row covers.
      if (isGenerationForRenderedDoc) {
        addSection(buffer, "Author:", source.getAuthor());
        addUnknownTagSection(buffer, source.getDocComment());
      }

      appendFinalTagInfo(buffer, source.getDocComment());

      // The source row is added for navigable elements in the popup, except when getSource returns
      // null or the bare ".../" path.
      if (element instanceof NavigationItem && !isGenerationForRenderedDoc) {
        String sourceLoc = getSource(element);
        if (sourceLoc != null && !".../".equals(sourceLoc)) {
          addSection(buffer, "Source:", "<span path=\"\">" + sourceLoc + "</span>");
        }
      }
      buffer.append("</table>");
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Throwable e) {
      LOG.error(element.getText(), e);
    }
    // Null only when nothing was appended, which can happen only if an exception occurred before
    // the first append.
    return buffer.isEmpty() ? null : buffer.toString();
  }

  @Override
  public @Nullable @Nls String generateDoc(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
    // Only valid PHP PSI elements are documented; a missing original element is replaced by the
    // element itself, so later lookups always have a non-null context.
    if (element instanceof PhpPsiElement lookupItem && element.isValid()) {
      return getText(lookupItem, originalElement == null ? element : originalElement, false);
    }
    return null;
  }

  /**
   * Prefers the reference's signature, then the declared type of a typed element, and falls back
   * to "?"; the result is wrapped as inline code.
   */
  public static String getSignature(PhpReference ref, PsiElement element) {
    @NlsSafe String signature =
      (ref != null)
      ? ref.getSignature()
      : (element instanceof PhpTypedElement)
        ? ((PhpTypedElement)element).getType().toString()
        : "?";

    return QuickDocHighlightingHelper.wrapWithInlineCodeTag(signature);
  }

  @Override
  public List<String> getUrlFor(PsiElement element, @Nullable PsiElement originalElement) {
    ArrayList<String> urls = new ArrayList<>();
    // URLs from the element's own link tags take priority; the php.net lookup is added only when
    // there are none, a name exists and the element lives in the PHP runtime stubs.
    addDocUrls(element, urls);

    if (urls.isEmpty()) {
      String name = element instanceof PhpNamedElement
                    ? ((PhpNamedElement)element).getName()
                    : (element instanceof PhpReference ? ((PhpReference)element).getName() : null);
      if (name != null && isStdLibElement(element)) {
        // The name goes into the query string unencoded. "&amp;" is the HTML-escaped separator
        // between parameters.
        urls.add("https://www.php.net/manual-lookup.php?pattern=" + name + "&amp;lang=en");
      }
    }
    return urls;
  }

  /**
   * A reference counts as standard library if any of its strict multi-resolve targets is in the
   * stubs; any other element is checked only when it is a PhpNamedElement, and everything else
   * yields false through the null check.
   */
  private static boolean isStdLibElement(PsiElement element) {
    if (element instanceof PhpReference) {
      PhpReference phpReference = (PhpReference)element;
      for (PhpNamedElement namedElement : phpReference.multiResolveStrict(PhpNamedElement.class)) {
        if (isStdLibElement(namedElement)) {
          return true;
        }
      }
      return false;
    }
    return isStdLibElement(ObjectUtils.tryCast(element, PhpNamedElement.class));
  }

  /**
   * An element is standard library when its file's virtual file lies under the PHP runtime stub
   * roots; elements without a containing file or virtual file never qualify.
   */
  private static boolean isStdLibElement(PhpNamedElement element) {
    if (element == null) return false;
    PsiFile file = element.getContainingFile();
    if (file == null) return false;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return false;
    return PhpRuntimeLibraryRootsProvider.isInStubRoots(element.getProject(), virtualFile);
  }

  /**
   * Adds the URL of each link tag in a named element's doc comment, in tag order; non-named
   * elements, a null tag array and tags without a URL add nothing.
   */
  public static void addDocUrls(PsiElement element, ArrayList<? super String> urls) {
    PhpDocComment comment = ObjectUtils.doIfCast(element, PhpNamedElement.class, e -> e.getDocComment());
    if (comment != null) {
      PhpDocLinkTag[] tags = comment.getLinkTags();
      if (tags != null) {
        for (PhpDocLinkTag linkTag : tags) {
          String url = linkTag.getURL();
          if (url != null) {
            urls.add(url);
          }
        }
      }
    }
  }

  @Override
  public @Nullable PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    // Links that name a suppressed inspection resolve to that inspection first; otherwise the doc
    // link resolver is used.
    InspectionElement element = PhpDocUtil.tryResolveSuppressedInspection(link, context);
    if (element != null) return element;

    Collection<PhpDocLinkResolver.Result> result = PhpDocLinkResolver.resolve(link, context);
    // A namespace can be declared in many files, so a namespace declared in the same file as the
    // link wins; otherwise the first resolved element is used, or null when nothing resolves.
    PhpNamespace namespace = StreamEx.of(result)
      .map(PhpDocLinkResolver.Result::getElement)
      .select(PhpNamespace.class)
      .filter(e -> e.getContainingFile() == context.getContainingFile())
      .findFirst()
      .orElse(null);
    return namespace != null
           ? namespace
           : StreamEx.of(result).map(PhpDocLinkResolver.Result::getElement).findFirst().orElse(null);
  }

  /**
   * Returns the display path for the source row. Project files get the presentable project path.
   * Stub files are assumed to sit one directory below a stub root: the file's grandparent path is
   * replaced by a bold "<stubs>" marker in inline code, so "/r/stubs/ext/f.php" becomes the marker
   * followed by "/ext/f.php". StringUtil.replace substitutes every occurrence of the root path.
   */
  public static @Nullable String getSource(PsiElement element) {
    PsiFile file = element.getContainingFile();
    if (file == null) return null;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;
    if (!isStdLibElement(element)) {
      // project item
      return PhpPresentationUtil.getPresentablePathForFile(virtualFile, element.getProject());
    }
    String path = virtualFile.getCanonicalPath();
    VirtualFile extension = virtualFile.getParent();
    if (extension == null) return null;
    VirtualFile root = extension.getParent();
    if (root == null) return null;
    String rootPath = root.getCanonicalPath();
    if (rootPath != null && path != null) {
      return StringUtil.replace(path, rootPath, QuickDocHighlightingHelper.wrapWithInlineCodeTag("<b>&lt;stubs&gt;</b>"));
    }
    return null;
  }

  @Override
  public @Nullable PsiElement getCustomDocumentationElement(@NotNull final Editor editor,
                                                            @NotNull final PsiFile file,
                                                            @Nullable PsiElement contextElement,
                                                            final int targetOffset) {
    if (contextElement == null) {
      return null;
    }

    // Finds the nearest PhpReference at or above the caret element, stopping at the enclosing
    // Statement, and decides what to document from it.
    PhpReference ref = PhpPsiUtil.getParentByCondition(contextElement, false, e->e instanceof PhpReference, Statement.INSTANCEOF);
    if (ref != null) {
      PsiElement resolve = ref.resolve();
      // An unresolved variable is documented as itself, so the popup still appears for variables
      // with no declaration to resolve to.
      if (ref instanceof Variable && resolve == null) {
        return ref;
      }
      // Inside a define(...) call with the caret on its first argument, null leaves the choice of
      // element to the default handling rather than to the resolved function.
      if (ref instanceof FunctionReference && ref.getParent() instanceof PhpDefine) {
        PsiElement parameter = ((FunctionReference)ref).getParameter(0);
        if (parameter != null && parameter.getTextRange().contains(targetOffset)) {
          return null;
        }
      }
      if (resolve != null)
        return resolve;
    }
    // Without a usable reference, the context text may still name a suppressed inspection to
    // document.
    return PhpDocUtil.tryResolveSuppressedInspection(contextElement.getText(), contextElement);
  }

  /**
   * Entry point for quick-doc mode; rendered comments call getDocSource with the flag set instead.
   */
  public static @Nullable PhpDocSource getDocSourceFor(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    return getDocSource(element, originalElement, false);
  }

  /**
   * Branches are tried in order and the first match wins, so an element of several matching types
   * gets the earliest source. PhpNamedElement and PhpPsiElement come last as broad fallbacks, and
   * any other PSI element yields null. Use lists and declare statements are documented through
   * their containing file, which this cast assumes is a PhpFile.
   */
  private static @Nullable PhpDocSource getDocSource(@NotNull PsiElement element,
                                                     @NotNull PsiElement originalElement,
                                                     boolean isGenerationForRenderedDoc) {
    if (element instanceof PhpFile) {
      return new PhpFileDocSource((PhpFile)element, isGenerationForRenderedDoc);
    }
    if (element instanceof PhpUseList || element instanceof Declare) {
      return new PhpFileDocSource((PhpFile)element.getContainingFile(), isGenerationForRenderedDoc);
    }
    else if (element instanceof PhpNamespace) {
      return new PhpNamespaceDocSource((PhpNamespace)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof Parameter) {
      return new PhpParameterDocSource((Parameter)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof PhpDocProperty) {
      return new PhpPropertyDocSource((PhpDocProperty)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof PhpDocMethod) {
      return new PhpDocMethodSource((PhpDocMethod)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof PhpClassMember) {
      return new PhpClassMemberDocSource((PhpClassMember)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof Function) {
      return new PhpFunctionDocSource((Function)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof PhpClassAlias) {
      return new PhpClassAliasDocSource((PhpClassAlias)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof PhpClass) {
      return new PhpClassDocSource((PhpClass)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof ClassReference) {
      return new PhpClassRefDocSource((ClassReference)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof PhpNamedElement) {
      // A named element reached from a variable usage gets a variable-specific source built around
      // that variable.
      Variable var = PhpVarDocSource.getVariable(originalElement);
      if (var != null) {
        return new PhpVarDocSource((PhpNamedElement)element, var, isGenerationForRenderedDoc);
      }
      return new PhpNamedElementDocSource((PhpNamedElement)element, isGenerationForRenderedDoc);
    }
    else if (element instanceof PhpPsiElement) {
      return new PhpDefaultDocSource((PhpPsiElement)element, isGenerationForRenderedDoc);
    }
    return null;
  }

  /**
   * Adds a two-cell row with the section name and content; null or empty content adds no row at
   * all, which is why callers can pass optional values straight through.
   */
  private static void addSection(@NotNull StringBuilder buffer, @NotNull String name, @Nullable String content) {
    if (StringUtil.isNotEmpty(content)) {
      buffer.append("<tr><td valign='top' class='section'><p>");
      buffer.append(name);
      buffer.append("</td><td valign='top'>");
      buffer.append(content);
      buffer.append("</td>");
    }
  }

  /**
   * Header-only row with an empty content cell, used for flag-like tags such as deprecated,
   * internal or final that have no text.
   */
  private static void addSection(@NotNull StringBuilder buffer, @NotNull String name) {
    buffer.append("<tr><td valign='top' class='section'><p>");
    buffer.append(name);
    buffer.append("</td><td valign='top'>");
    buffer.append("</td>");
  }

  /**
   * Renders one otherwise unknown tag as a row. Children strictly between the tag's first child
   * and its last child are walked in order: types come from the tag's own type text, variables get
   * a dollar sign and doc-variable styling, identifiers are styled, and anything else is copied as
   * raw text.
   */
  private static void appendTagInfo(StringBuilder buffer, @NotNull PhpDocTag tag) {
    StringBuilder builder = new StringBuilder();
    for (PsiElement element = tag.getFirstChild().getNextSibling(); !tag.getLastChild().equals(element); element = element.getNextSibling()) {
      if (element instanceof PhpDocType) {
        PhpNamedElementDocSource.appendTypeFromDocTag(builder, tag, true);
      }
      else if (element instanceof PhpDocVariable) {
        PhpDocVariable var = (PhpDocVariable) element;
        QuickDocHighlightingHelper.appendStyledSignatureFragment(builder, "$" + var.getName(),PhpHighlightingData.DOC_VAR);
      }
      else if (element instanceof PhpDocRef) {
        PhpDocRef ref = (PhpDocRef) element;
        if (tag.getName().equals("@noinspection")) {
          PhpNamedElementDocSource.tryToAppendLink(builder, ref.getText(), true, tag, true);
        }
        else {
          String link = PhpDocRefReferenceContributor.getLinks(ref).stream()
            .dropWhile(l -> PhpDocUtil.unresolvedLink(l, tag))
            .findFirst()
            .orElse(null);
          PhpNamedElementDocSource.tryToAppendLink(builder, link, ref.getText(), true, tag, true);
        }
      }
      else if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER)) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(builder, element.getText(), PhpHighlightingData.DOC_IDENTIFIER);
      }
      else {
        builder.append(element.getText());
      }
    }
    // The styled fragment becomes inline code, and the tag's plain value follows it outside the
    // code span.
    QuickDocHighlightingHelper.wrapWithInlineCodeTag(builder);
    builder.append(PhpDocUtil.getTagValue(tag));
    // The row title is the tag name without "@" and with its first letter capitalized; for example
    // "@example" becomes "Example". The name must be at least two characters long.
    String tagName = tag.getName().substring(1, 2).toUpperCase(Locale.ROOT) + tag.getName().substring(2);
    // An empty builder gets a header-only row; the later addSection call then adds nothing,
    // because it skips empty content.
    if (builder.isEmpty()) {
      addSection(buffer, tagName);
    }
    addSection(buffer, tagName + ":", builder.toString());
  }

  /**
   * Only direct tag children of the comment are checked, and each one not recognized by isKnownTag
   * becomes its own row.
   */
  private static void addUnknownTagSection(StringBuilder buffer, PhpDocComment comment) {
    Collection<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);
    for (PhpDocTag tag : tags) {
      if (!isKnownTag(tag)) {
        appendTagInfo(buffer, tag);
      }
    }
  }

  private static boolean isKnownTag(@NotNull PhpDocTag tag) {
    String name = tag.getName();
    return TEMPLATE_TAGS.contains(name) || PROPERTY_TAGS.contains(name) || THROWS_TAGS.contains(name) ||
           RETURN_TAGS.contains(name) || PARAM_TAGS.contains(name) || KNOWN_TAGS.contains(name) || isTodoTag(name);
  }

  private static boolean isTodoTag(String name) {
    name = name.toLowerCase(Locale.ROOT);
    return name.equals("@todo") || name.equals("@fixme");
  }

  private static void appendFinalTagInfo(StringBuilder buffer, PhpDocComment comment) {
    if (comment == null) {
      return;
    }
    PhpDocTag tag = ArrayUtil.getFirstElement(comment.getTagElementsByName("@final"));
    if (tag == null) {
      return;
    }
    String content = tag.getTagValue();
    if (StringUtil.isEmpty(content)) {
      addSection(buffer, "<u><b>Final</b></u>");
    }
    else {
      addSection(buffer, "<u><b>Final</b></u>:", content);
    }
  }
}
