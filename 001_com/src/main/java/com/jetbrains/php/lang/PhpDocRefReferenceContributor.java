/*
 * Attaches references to PHPDoc link elements, so that each identifier or variable token inside a
 * doc ref resolves to PHP code. The registered provider sends refs containing path symbols to
 * file-path references. For other refs, getLinks expands the ref text into candidate link strings,
 * rewriting "$var->member" through the variable's resolved non-primitive types. Each candidate is
 * then resolved per token with PhpDocLinkResolver. A token before the static separator keeps only
 * the class from a result, and a token after it keeps only the member. Each match becomes a
 * PhpDocElementReference whose range covers one token within the parent ref and which renames by
 * swapping that token for one taken from a freshly built doc ref.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpUnitCoversTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpDocRefReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(PhpDocRef.class), new PhpDocRefReferenceProvider());
  }

  @NotNull
  public static List<String> getLinks(PhpDocRef docRef) {
    // A null ref yields an empty list, so the provider's loop over links adds nothing when the
    // element was not a PhpDocRef.
    if (docRef == null) return ContainerUtil.emptyList();

    PhpDocVariable variable = PhpPsiUtil.getChildOfClass(docRef, PhpDocVariable.class);
    String link = docRef.getText();

    // Without a variable child, the whole ref text is the only candidate link.
    if (variable == null) return List.of(link);

    String member = StringUtil.substringAfter(link, "->");
    if (member == null) return List.of(link);

    // "$this->foo" is reduced to the bare member text "foo".
    if (variable.getName().equals("this")) return List.of(member);

    PhpTypedElement typedElement = ObjectUtils.tryCast(variable.resolve(), PhpTypedElement.class);
    if (typedElement == null) return List.of(link);

    // Example: a variable typed \A|\B|int with link "$x->foo" gives ["\A->foo", "\B->foo"]. If
    // every type is primitive, the list is empty and no references are produced for the ref.
    List<String> types = ContainerUtil.filter(typedElement.getGlobalType().getTypes(), type -> !PhpType.isPrimitiveType(type));
    return ContainerUtil.map(types, type -> type + "->" + member);
  }

  private static class PhpDocRefReferenceProvider extends PsiReferenceProvider {
    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement docRef, @NotNull ProcessingContext context) {
      PhpDocRef phpDocRef = ObjectUtils.tryCast(docRef, PhpDocRef.class);
      if (phpDocRef != null && PhpDocRefImpl.hasDocPathSymbols(phpDocRef)) {
        return PhpFilePathUtils.getReferences(phpDocRef, phpDocRef);
      }

      List<PsiReference> references = new SmartList<>();

      // Computed once for the ref, so the per-token class and member checks are false outright
      // when no static separator is present.
      boolean hasStatic = PhpPsiUtil.getChildOfType(docRef, PhpDocTokenTypes.DOC_STATIC) != null;

      List<String> possibleLinks = PhpDocRefReferenceContributor.getLinks(phpDocRef);
      for (PsiElement element = docRef.getFirstChild(); element != null; element = element.getNextSibling()) {
        if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER, PhpDocTokenTypes.DOC_VARIABLE)) {
          // A token directly followed by the static separator is the class part, such as "A" in
          // "A::foo".
          boolean isClass = hasStatic && PhpPsiUtil.isOfType(element.getNextSibling(), PhpDocTokenTypes.DOC_STATIC);
          // A token whose previous sibling is the separator is the member part. Tokens accepted in
          // PHPUnit covers refs are skipped when looking back.
          boolean isMember = hasStatic &&
                             PhpPsiUtil.isOfType(PhpDocRefReferenceContributor.getPrevSiblingIgnoringPhpUnitTokens(element),
                                                 PhpDocTokenTypes.DOC_STATIC);

          // Each token is resolved against every candidate link, so one token can receive several
          // references, one per resolver result.
          for (String link : possibleLinks) {
            for (PhpDocLinkResolver.Result result : PhpDocLinkResolver.resolve(link, element)) {
              if (isClass) {
                PhpClass phpClass = result.getPhpClass();
                if (phpClass != null) {
                  references.add(new PhpDocElementReference(element, phpClass));
                }
              }
              else if (isMember) {
                PhpClassMember member = result.getMember();
                if (member != null) {
                  references.add(new PhpDocElementReference(element, member));
                }
              }
              else {
                references.add(new PhpDocElementReference(element, result.getElement()));
              }
            }
          }
        }
      }

      return references.isEmpty() ? PsiReference.EMPTY_ARRAY : references.toArray(PsiReference.EMPTY_ARRAY);
    }
  }

  /**
   * Reference from a single identifier or variable token to one resolved element. It is reported
   * against the token's parent doc ref, and identity against the stored result decides
   * isReferenceTo.
   */
  public static final class PhpDocElementReference implements PsiReference {
    private final PsiElement myElement;
    private final PsiElement myResult;

    private PhpDocElementReference(@NotNull PsiElement element, @NotNull PsiElement result) {
      myElement = element;
      myResult = result;
    }

    @Override
    public @NotNull PsiElement getElement() {
      // The reported element is the parent doc ref, the element the provider was registered for.
      // The range below is therefore relative to that parent.
      return myElement.getParent();
    }

    @Override
    public @NotNull TextRange getRangeInElement() {
      // Example: a token at offset 3 in its parent with length 3 gives the range (3, 6).
      int startOffset = myElement.getStartOffsetInParent();
      return new TextRange(startOffset, startOffset + myElement.getTextLength());
    }

    @Override
    public @NotNull PsiElement resolve() {
      return this.myResult;
    }

    @Override
    public @NotNull String getCanonicalText() {
      // Targets that are not named elements fall back to the whole doc ref text.
      return myResult instanceof PhpNamedElement ? ((PhpNamedElement) myResult).getFQN() : myElement.getParent().getText();
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      IElementType elementType = myElement.getNode().getElementType();
      // Variable tokens get the "$" prefix back, so the created doc ref parses into a token of the
      // same element type.
      String name = elementType == PhpDocTokenTypes.DOC_VARIABLE ? "$" + newElementName : newElementName;
      PhpDocRef phpDocRef = PhpPsiElementFactory.createPhpDocRef(myElement.getProject(), name);
      PsiElement newElement = PhpPsiUtil.getChildOfType(phpDocRef, elementType);
      // If the new doc ref contains no token of the same type, the original token is left in
      // place.
      return newElement != null ? myElement.replace(newElement) : myElement;
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReferenceTo(@NotNull PsiElement element) {
      return myResult == element;
    }

    @Override
    public boolean isSoft() {
      return false;
    }
  }

  /**
   * Walks backwards past siblings that PhpUnitCoversTagParser allows in a ref. It returns the
   * first sibling it does not allow, or null when it reaches the start of the parent.
   */
  private static PsiElement getPrevSiblingIgnoringPhpUnitTokens(PsiElement element) {
    while (element != null) {
      element = element.getPrevSibling();
      if (element == null) break;
      if (!PhpUnitCoversTagParser.isAllowedPhpUnitRefIdentifierToken(PsiUtilCore.getElementType(element), element.getText())) {
        break;
      }
    }
    return element;
  }

}
