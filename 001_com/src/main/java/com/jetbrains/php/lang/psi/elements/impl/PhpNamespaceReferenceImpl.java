/*
 * Represents a backslash-separated namespace path and splits it into one reference per identifier,
 * each resolving to namespace declarations through PhpIndex. The full name is cached with
 * whitespace removed. It is either the literal text, or the path rebuilt by expanding the first
 * segment through a class-kind use import. A segment whose preceding text starts with "\\" is
 * looked up under that text directly. Any other segment first tries imports, then the enclosing
 * namespace, or the group-use prefix when inside a use statement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceReferenceImpl extends PhpPsiElementImpl implements PhpNamespaceReference {
  /**
   * Built lazily on first access, the cached value is recomputed after any PSI modification.
   */
  private final NotNullLazyValue<CachedValue<String>> myFullName = NotNullLazyValue.createValue(() -> CachedValuesManager
    .getManager(getManager().getProject())
    .createCachedValue(() -> {
                         // Whitespace between parts is dropped, so "Foo \\ Bar" becomes
                         // "Foo\\Bar".
                         String result = StringUtil.collapseWhiteSpace(getFullNameImpl()).replace(" ", "");
                         return CachedValueProvider.Result.create(result, PsiModificationTracker.MODIFICATION_COUNT);
                       }, false));

  public PhpNamespaceReferenceImpl(ASTNode node) {
    super(node);
  }

  public String getFullName() {
    return myFullName.getValue().getValue();
  }

  private String getFullNameImpl() {
    // A reference with no identifier segments means the global namespace.
    PsiReference[] references = getReferences();
    if (references.length == 0) {
      return "\\";
    }

    // Declaration names, use-statement paths and fully qualified paths are taken literally,
    // because imports do not apply to them.
    if (getParent() instanceof PhpNamespace) {
      return getText();
    }

    if (isReferenceInsideUseStatement(this)) {
      return getText();
    }

    if (getFirstChild().getText().startsWith("\\")) {
      return getText();
    }

    // The cast holds because getReferences creates only PhpNamespaceReferenceSegment objects.
    String first = ((PhpNamespaceReferenceSegment)references[0]).resolveLocal();
    if (first == null) {
      return getText();
    }

    StringBuilder b = new StringBuilder();
    b.append(first);
    // Each later segment is appended followed by a separator. With `use Vendor\\Lib;` and text
    // "Lib\\Sub", the result is the import's FQN plus "\\Sub\\".
    for (int i = 1; i < references.length; i++) {
      PsiReference reference = references[i];
      b.append(reference.getCanonicalText());
      b.append('\\');
    }
    return b.toString();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpNamespaceReference(this);
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    List<PsiReference> refs = new ArrayList<>();
    // Separator and whitespace children yield no segment, and new segment objects are built on
    // every call.
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER, PhpDocTokenTypes.DOC_IDENTIFIER)) {
        refs.add(new PhpNamespaceReferenceSegment(this, child));
      }
    }
    return refs.toArray(PsiReference.EMPTY_ARRAY);
  }

  private static boolean isReferenceInsideUseStatement(@NotNull PsiElement element) {
    // Since && binds tighter than ||, the result is true inside use braces, or inside a PhpUse
    // that has no enclosing class.
    return PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.USE_BRACES) ||
           PhpPsiUtil.getParentOfClass(element, true, PhpUse.class) != null &&
           PhpPsiUtil.getParentOfClass(element, true, PhpClass.class) == null;
  }

  /**
   * One segment per identifier. The reported element is the whole reference, and the range covers
   * only that identifier.
   */
  private static class PhpNamespaceReferenceSegment implements PsiPolyVariantReference {
    private final PhpNamespaceReferenceImpl myReference;
    private final PsiElement myElement;

    PhpNamespaceReferenceSegment(PhpNamespaceReferenceImpl reference, PsiElement element) {
      myReference = reference;
      myElement = element;
    }

    @Override
    public @NotNull PsiElement getElement() {
      return myReference;
    }

    @Override
    public @NotNull TextRange getRangeInElement() {
      // The offset is relative to the enclosing reference, which is also the element this range
      // belongs to.
      final int s = myElement.getStartOffsetInParent();
      return new TextRange(s, s + myElement.getTextLength());
    }

    @Nullable
    public String resolveLocal() {
      // Imports are gathered from the enclosing namespace, or from the whole file when there is
      // none.
      PsiElement scope = PhpPsiUtil.getParentOfClass(getElement(), PhpNamespace.class);
      if (scope == null) {
        scope = getElement().getContainingFile();
      }
      return PhpCodeInsightUtil.collectImports((PhpPsiElement)scope)
        .stream()
        .flatMap(list -> Arrays.stream(list.getDeclarations()))
        .map(use -> {
          String name = use.getName();
          // Only class-kind imports with a non-empty name can expand a namespace path; function
          // and const imports are skipped.
          if (!name.isEmpty() && !PhpUseImpl.isOfFunction(use) && !PhpUseImpl.isOfConst(use)) {
            String referenceText = myReference.getText();
            int i = referenceText.indexOf("\\");
            String namespaceName = i == -1 ? referenceText : referenceText.substring(0, i);
            if (PhpLangUtil.equalsNamespaceNames(name, namespaceName)) {
              // With text "Lib\\Sub" and segment "Sub" at offset 4, the end is 7, so the tail is
              // "\\Sub". For the first segment, i equals the end offset and the tail is empty.
              int identifierEndOffset = myElement.getStartOffsetInParent() + getCanonicalText().length();
              String parent = i != -1 && i <= identifierEndOffset ? referenceText.substring(i, identifierEndOffset) : "";
              // The result always ends with a separator; multiResolve strips it before the index
              // lookup.
              return use.getFQN() + parent + "\\";
            }
          }
          return null;
        })
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
    }

    /**
     * A declaration's own name resolves from the global namespace; other references resolve from
     * the enclosing named namespace.
     */
    private String getCurrentNamespaceName() {
      if (myReference.getParent() instanceof PhpNamespace) {
        return "\\";
      }
      PhpNamespace parentNamespace = PhpPsiUtil.getParentOfClass(myReference, true, PhpNamespace.class);
      return parentNamespace != null && !PhpLangUtil.isGlobalNamespaceName(parentNamespace.getName()) ? parentNamespace.getFQN() + "\\" : "\\";
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      PhpIndex phpIndex = PhpIndex.getInstance(getElement().getProject());
      // This is the text before this segment: for "Foo\\Bar", the segment "Bar" gets "Foo\\".
      String parent = myReference.getText().substring(0, myElement.getStartOffsetInParent());
      if (!parent.startsWith("\\")) {
        if (!isReferenceInsideUseStatement(getElement())) {
          String local = resolveLocal();
          if (local != null) {
            // The trailing separator is removed because the index is queried by the bare namespace
            // name.
            local = local.substring(0, local.length() - 1);
            Collection<PhpNamespace> namespaces = phpIndex.getNamespacesByName(local);
            // If the imported path matches no indexed namespace, resolution falls through to the
            // relative lookup below.
            if (!namespaces.isEmpty()) {
              return PsiElementResolveResult.createResults(namespaces);
            }
          }
          parent = getCurrentNamespaceName() + parent;
        }
        else {
          // Inside a use statement, the path is rooted at the group-use prefix rather than at the
          // current namespace.
          parent = "\\" + getGroupUseNamespaceReferenceName() + parent;
        }
      }
      Collection<String> phpNamespaces = phpIndex.getChildNamespacesByParentName(parent);
      for (String namespace : phpNamespaces) {
        // PHP namespace names are case-insensitive, so the child name is matched ignoring case.
        if (namespace.equalsIgnoreCase(myElement.getText())) {
          Collection<PhpNamespace> namespaces = phpIndex.getNamespacesByName(parent + namespace);
          return PsiElementResolveResult.createResults(namespaces);
        }
      }
      return ResolveResult.EMPTY_ARRAY;
    }

    private String getGroupUseNamespaceReferenceName() {
      PhpUseList useList = PhpUseImpl.getUseList(myReference);
      if (useList != null) {
        PhpUse use = PhpPsiUtil.getParentByCondition(myReference, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
        PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
        if (use != null && namespaceReference != null) {
          return namespaceReference.getFullName();
        }
      }
      return "";
    }

    @Override
    public @Nullable PsiElement resolve() {
      ResolveResult[] results = multiResolve(false);
      // Both an ambiguous result and a missing result give null.
      return results.length == 1 ? results[0].getElement() : null;
    }

    @Override
    public @NotNull String getCanonicalText() {
      return myElement.getText();
    }

    @Override
    public PsiElement handleElementRename(@NotNull String name) throws IncorrectOperationException {
      ASTNode astNode = myElement.getNode();
      if (astNode != null) {
        PhpNamespaceReferenceImpl ns =
          PhpPsiElementFactory.createFromText(getElement().getProject(), PhpNamespaceReferenceImpl.class, "namespace " + name + "\\X");
        assert ns != null : name;
        PsiElement child = ns.getFirstChild();
        assert child != null;
        myElement.getNode().getTreeParent().replaceChild(astNode, child.getNode());
      }
      return myElement;
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      return getElement();
    }

    @Override
    public boolean isReferenceTo(@NotNull PsiElement element) {
      // Only namespace elements can match, and matching is by identity against valid resolve
      // results.
      if (element instanceof PhpNamespace) {
        ResolveResult[] results = multiResolve(false);
        for (ResolveResult result : results) {
          if (result.isValidResult() && result.getElement() == element) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public boolean isSoft() {
      // Non-soft references are expected to resolve, so unresolved segments may be reported by
      // inspections.
      return false;
    }
  }
}
