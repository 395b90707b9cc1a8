/*
 * Builds quick-documentation content for a PHP namespace: a title made of the namespace
 * declaration's header, followed by an HTML block listing the classes, interfaces and traits
 * declared directly in that namespace. getTitle copies the header tokens and styles the namespace
 * keyword, then appends the block from getAllNamespaceClasses. That method queries the PHP index
 * through a prefix matcher that accepts only names exactly one level below the namespace. It
 * resolves each matching FQN to elements and renders each element as a link whose icon comes from
 * getIcon.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceDocSource extends PhpNamedElementDocSource {
  private final PhpNamespace myNamespace;
  /**
   * Namespace separator, appended to the namespace FQN to form the index prefix and also used by
   * the matcher to reject nested names.
   */
  private static String SEPARATOR = "\\";

  public PhpNamespaceDocSource(PhpNamespace element, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);

    myNamespace = element;
  }


  @NotNull
  @Override
  @NlsSafe
  public String getTitle() {
    StringBuilder titleBuf = new StringBuilder();

    // The loop stops at the namespace body or the terminating semicolon, so only the header such
    // as "namespace Foo\Bar" is copied; whitespace children are copied too, hence the trim on
    // return.
    for (PsiElement childElement = myNamespace.getFirstChild();
         childElement != null && !(childElement instanceof GroupStatement) && !PhpPsiUtil.isOfType(childElement, PhpTokenTypes.opSEMICOLON);
         childElement = childElement.getNextSibling()) {
      if (PhpPsiUtil.isOfType(childElement, PhpTokenTypes.kwNAMESPACE)) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(titleBuf, childElement.getText(), PhpHighlightingData.KEYWORD);
      }
      else {
        titleBuf.append(childElement.getText());
      }
    }

    // Null during indexing or when the namespace has no direct types, leaving just the header as
    // the title.
    String allNamespaceClasses = getAllNamespaceClasses();
    if (allNamespaceClasses != null) {
      titleBuf.append(allNamespaceClasses);
    }

    return titleBuf.toString().trim();
  }

  @Nullable
  public String getAllNamespaceClasses() {
    // The index cannot be queried in dumb mode, so no list is produced instead of waiting for
    // indexing.
    if (DumbService.isDumb(myNamespace.getProject())) return null;
    // The FQN enumeration below exists only on PhpIndexImpl; any other index implementation yields
    // no list.
    PhpIndexImpl index = ObjectUtils.tryCast(PhpIndex.getInstance(myNamespace.getProject()), PhpIndexImpl.class);
    if (index == null) return null;

    HtmlBuilder classes = new HtmlBuilder();
    // Sorting gives an alphabetical order. One FQN can resolve to several elements, and each
    // becomes its own link. Links that come back null are dropped.
    getFqns(index, myNamespace.getFQN() + SEPARATOR)
      .sorted()
      .flatMap(fqn -> StreamEx.of(index.getAnyByFQN(fqn)))
      .map(clazz -> PhpNamedElementDocSource.getLinkWithIcon(clazz.getFQN(), getIcon(clazz), "left", clazz))
      .nonNull()
      .forEach(classes::append);

    // No direct members means no section at all, so the caller appends nothing.
    if (classes.isEmpty()) return null;

    return HtmlChunk.div().style("margin-bottom:\"5px\"")
      .children(HtmlChunk.tag("h3").style("margin-bottom:\"5px\"").addText(PhpBundle.message("php.quick.documentation.namespace.classes")),
                classes.toFragment())
      .toString();
  }

  /**
   * Three queries share one matcher and are concatenated unsorted; the caller does the sorting.
   */
  private static StreamEx<String> getFqns(@NotNull PhpIndexImpl index, String prefix) {
    PrefixMatcher matcher = new MyPrefixMatcher(prefix);
    return StreamEx.of(index.getAllClassFqns(matcher))
      .append(index.getAllInterfacesFqns(matcher))
      .append(index.getAllTraitsFqns(matcher));
  }

  @NotNull
  public static String getIcon(@NotNull PhpClass clazz) {
    // Check order matters: enum is tested first, then trait, interface and abstract, and a plain
    // class is the fallback.
    return clazz.isEnum()
           ? "AllIcons.Nodes.Enum"
           : (clazz.isTrait()
              ? "icons.PhpIcons.Trait"
              : (clazz.isInterface()
                 ? "AllIcons.Nodes.Interface"
                 : (clazz.isAbstract()
                    ? "AllIcons.Nodes.AbstractClass"
                    : "AllIcons.Nodes.Class")));
  }

  private static class MyPrefixMatcher extends PrefixMatcher {
    private MyPrefixMatcher(String prefix) {
      super(prefix);
    }

    @Override
    public boolean prefixMatches(@NotNull String name) {
      // Example with prefix "\Foo\": "\Foo\Bar" leaves "Bar" and is accepted; "\Foo\Baz\Qux"
      // leaves "Baz\Qux" and is rejected as nested; "\Other\X" keeps its length because the prefix
      // was not there, so it is rejected.
      String className = StringUtil.trimStart(name, myPrefix);
      if (className.length() == name.length()) return false;
      return !className.contains(SEPARATOR);
    }

    @NotNull
    @Override
    public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
      // Returns the same matcher type, so a copy with another prefix keeps the direct-child rule.
      return new MyPrefixMatcher(prefix);
    }
  }
}
