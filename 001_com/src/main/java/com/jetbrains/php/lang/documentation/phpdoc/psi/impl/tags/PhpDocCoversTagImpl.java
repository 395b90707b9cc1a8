/*
 * Resolves the identifier in a PHPDoc covers tag whose value starts with a DOC_STATIC token to
 * matching functions or methods. getReferences checks that shape and derives a default covered
 * class from the enclosing PHP class via PhpUnitUtil. It then asks PhpIndex for that class's
 * methods or, with no class, for global functions of the name. Each match becomes a
 * PhpDocCoversFunctionReference holding its already-resolved target, so resolving needs no further
 * lookup, and several matches give several references.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocCoversTagImpl extends PhpDocTagImpl implements PhpDocCoversTag {

  public PhpDocCoversTagImpl(ASTNode node) {
    super(node);
  }

  public PhpDocCoversTagImpl(PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocTag);
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // Returns no references unless the first child is a tag value whose first token is DOC_STATIC
    // and whose next sibling is a DOC_IDENTIFIER. Any other shape of the tag yields an empty
    // array.
    final PhpPsiElement firstChild = getFirstPsiChild();
    if (!PhpPsiUtil.isOfType(firstChild, PhpDocElementTypes.phpDocTagValue)) {
      return PsiReference.EMPTY_ARRAY;
    }
    final PsiElement docStatic = firstChild.getFirstChild();
    if (!PhpPsiUtil.isOfType(docStatic, PhpDocTokenTypes.DOC_STATIC)) {
      return PsiReference.EMPTY_ARRAY;
    }
    final PsiElement identifier = docStatic.getNextSibling();
    if (PhpPsiUtil.isOfType(identifier, PhpDocTokenTypes.DOC_IDENTIFIER)) {
      // The covered class name comes from the enclosing PHP class and may be null. Each function
      // found becomes a separate reference on the same identifier, so two indexed classes with the
      // same FQN that both declare the method give two references.
      final PsiReference[] references = resolveFunctions(PhpUnitUtil.getDefaultCoveredClassName(PhpPsiUtil.getParentOfClass(this, PhpClass.class)), identifier.getText())
        .map(method -> new PhpDocCoversFunctionReference(identifier, method))
        .toArray(PsiReference.class);

      if (references == null) {
        $$$reportNull$$$0(0);
      }
      return references;
    }
    else {
      return PsiReference.EMPTY_ARRAY;
    }
  }

  /**
   * With a class FQN, it looks up every class indexed under that FQN, keeps each one's own method
   * of the given name and drops classes without one. With a null FQN, it returns all global
   * functions indexed under the name. The result is a stream that getReferences maps into
   * references.
   */
  private @NotNull StreamEx<? extends Function> resolveFunctions(@Nullable String classFqn, @NotNull String methodName) {
    if (methodName == null) {
      $$$reportNull$$$0(2);
    }
    final PhpIndex index = PhpIndex.getInstance(getProject());
    if (classFqn != null) {
      final StreamEx<Method> ex = StreamEx.of(index.getClassesByFQN(classFqn)).map(c -> c.findOwnMethodByName(methodName)).nonNull();
      if (ex == null) {
        $$$reportNull$$$0(3);
      }
      return ex;
    }
    else {
      final StreamEx<Function> ex = StreamEx.of(index.getFunctionsByName(methodName));
      if (ex == null) {
        $$$reportNull$$$0(4);
      }
      return ex;
    }
  }

  /**
   * Code 2 means a null methodName argument and throws IllegalArgumentException. Codes 3 and 4 and
   * all other codes report a null return from resolveFunctions or getReferences and throw
   * IllegalStateException.
   */
  private static void $$$reportNull$$$0(int i) {
    String str;
    switch (i) {
      case 2:
        str = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      default:
        str = "@NotNull method %s.%s must not return null";
        break;
    }
    int i2;
    switch (i) {
      case 2:
        i2 = 3;
        break;
      default:
        i2 = 2;
        break;
    }
    Object[] objArr = new Object[i2];
    switch (i) {
      case 2:
        objArr[0] = "methodName";
        break;
      default:
        objArr[0] = "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocCoversTagImpl";
        break;
    }
    switch (i) {
      case 2:
        objArr[1] = "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocCoversTagImpl";
        break;
      case 3:
      case 4:
        objArr[1] = "resolveFunctions";
        break;
      default:
        objArr[1] = "getReferences";
        break;
    }
    switch (i) {
      case 2:
        objArr[2] = "resolveFunctions";
        break;
      default:
        break;
    }
    String str2 = String.format(str, objArr);
    switch (i) {
      case 2:
        throw new IllegalArgumentException(str2);
      default:
        throw new IllegalStateException(str2);
    }
  }

  /**
   * A reference anchored on the identifier token but reported against the enclosing covers tag.
   * Its target is fixed when getReferences creates it.
   */
  private static final class PhpDocCoversFunctionReference extends PsiReferenceBase<PsiElement> {

    private final @NotNull Function myResolvedFunction;

    private PhpDocCoversFunctionReference(@NotNull PsiElement identifierElement, @NotNull Function resolvedFunction) {
      super(identifierElement);
      if (identifierElement == null) {
        $$$reportNull$$$0(0);
      }
      if (resolvedFunction == null) {
        $$$reportNull$$$0(1);
      }
      myResolvedFunction = resolvedFunction;
    }

    @Override
    public @NotNull PsiElement getElement() {
      // The enclosing covers tag is reported as the element, which is why
      // calculateDefaultRangeInElement shifts the identifier's range into tag coordinates.
      final PsiElement parentOfClass = PhpPsiUtil.getParentOfClass(myElement, PhpDocCoversTag.class);
      if (parentOfClass == null) {
        $$$reportNull$$$0(2);
      }
      return parentOfClass;
    }

    @Override
    protected TextRange calculateDefaultRangeInElement() {
      // Adds the identifier's offset in its parent, the tag value, to the tag value's offset in
      // the tag. Example: tag value at 8, identifier at 2 within it, length 7 gives the range 10
      // to 17. getReferences only builds references whose identifier sits directly in the tag
      // value, so two levels suffice.
      int startOffset = myElement.getStartOffsetInParent() + myElement.getParent().getStartOffsetInParent();
      return new TextRange(startOffset, startOffset + myElement.getTextLength());
    }

    @Override
    public @Nullable PsiElement resolve() {
      return myResolvedFunction;
    }

    @Override
    public @NotNull String getCanonicalText() {
      // The canonical text is the resolved function's FQN, not the identifier as written.
      final String fqn = myResolvedFunction.getFQN();
      if (fqn == null) {
        $$$reportNull$$$0(3);
      }
      return fqn;
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      if (newElementName == null) {
        $$$reportNull$$$0(4);
      }
      // Parses a doc reference from the new name and takes its DOC_IDENTIFIER child. When no such
      // child is found, the old identifier is left in place and returned.
      final PsiElement newElement = PhpPsiUtil.getChildOfType(PhpPsiElementFactory.createPhpDocRef(myElement.getProject(), newElementName),
                                                              PhpDocTokenTypes.DOC_IDENTIFIER);

      return newElement != null ? myElement.replace(newElement) : myElement;
    }

    /**
     * Codes 2 and 3 report null returns from getElement and getCanonicalText and throw
     * IllegalStateException. Codes 0, 1 and 4 report null arguments and throw
     * IllegalArgumentException, with "<init>" naming the constructor.
     */
    private static void $$$reportNull$$$0(int i) {
      String str;
      switch (i) {
        case 2:
        case 3:
          str = "@NotNull method %s.%s must not return null";
          break;
        default:
          str = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
          break;
      }
      int i2;
      switch (i) {
        case 2:
        case 3:
          i2 = 2;
          break;
        default:
          i2 = 3;
          break;
      }
      Object[] objArr = new Object[i2];
      switch (i) {
        case 1:
          objArr[0] = "resolvedFunction";
          break;
        case 2:
        case 3:
          objArr[0] = "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocCoversTagImpl$PhpDocCoversFunctionReference";
          break;
        case 4:
          objArr[0] = "newElementName";
          break;
        default:
          objArr[0] = "identifierElement";
          break;
      }
      switch (i) {
        case 2:
          objArr[1] = "getElement";
          break;
        case 3:
          objArr[1] = "getCanonicalText";
          break;
        default:
          objArr[1] = "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocCoversTagImpl$PhpDocCoversFunctionReference";
          break;
      }
      switch (i) {
        case 2:
        case 3:
          break;
        case 4:
          objArr[2] = "handleElementRename";
          break;
        default:
          objArr[2] = "<init>";
          break;
      }
      String str2 = String.format(str, objArr);
      switch (i) {
        case 2:
        case 3:
          throw new IllegalStateException(str2);
        default:
          throw new IllegalArgumentException(str2);
      }
    }
  }
}
