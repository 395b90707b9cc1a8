/*
 * Maps each PHPDoc element type to its PSI implementation class, building it from either an AST
 * node or a stub. Both public overloads call the private method with the other argument set to
 * null. Elements of the generic phpDocTag type are further split by their tag name, so tags such
 * as @link or @covers get their own classes. Only the tag-like types have stub constructors; every
 * type from phpDocType onward, and the fallback, is built from node alone.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.PhpDocumentationProvider;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocPropertyImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameterImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocVarImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocCoversTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocDataProviderImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocDependsImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocExpectedExceptionImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocGroupTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocLangTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocLinkTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocPropertyTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocReturnTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTemplateTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocThrowsTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplatesCustomDocTagValueStubProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocPsiCreator implements PhpDocElementTypes {

  /**
   * Used when the element is parsed from source; the stub argument stays null.
   */
  public static PsiElement createElement(@NotNull ASTNode node) {
    return createElement(node, null);
  }

  /**
   * Used when the element is loaded from the stub index; the node argument stays null.
   */
  public static PsiElement createElement(@NotNull PhpDocTagStub stub) {
    return createElement(null, stub);
  }

  private static PsiElement createElement(@Nullable ASTNode node, @Nullable PhpDocTagStub stub) {
    IElementType elementType;
    // Exactly one of node and stub is non-null here, and node wins, so the element type and the
    // tag name always come from the same source.
    if(node != null) {
      elementType = node.getElementType();
    } else {
      //noinspection ConstantConditions
      elementType = stub.getElementType();
    }

    PsiElement element;

    if (elementType == phpDocTag) {
      String name;
      if (node != null) {
        // The first child node holds the tag name with its '@', for example "@link"; the stub
        // branch must give the same form for the switch below to match.
        name = node.getFirstChildNode().getText();
      } else {
        name = stub.getName();
      }
      // The set is rebuilt on every call from the names returned for property, property-read and
      // property-write, and this check runs before the switch, so those names never reach it.
      if (Set.of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getTagNamesWithSuffixes("property", "property-read", "property-write")).contains(name)) {
        element = node != null ? new PhpDocPropertyTagImpl(node) : new PhpDocPropertyTagImpl(stub);
      }
      else {
        switch (name) {
          case "@link":
            element = (node != null) ? new PhpDocLinkTagImpl(node) : new PhpDocLinkTagImpl(stub);
            break;
          case "@global":
            // @global reuses the param tag class, but its stub keeps the generic phpDocTag element
            // type, unlike real @param tags, which use phpDocParam.
            element = (node != null) ? new PhpDocParamTagImpl(node) : new PhpDocParamTagImpl(stub, PhpDocStubElementTypes.phpDocTag);
            break;
          case "@group":
            element = (node != null) ? new PhpDocGroupTagImpl(node) : new PhpDocGroupTagImpl(stub);
            break;
          case "@expectedException":
            element = node != null ? new PhpDocExpectedExceptionImpl(node) : new PhpDocExpectedExceptionImpl(stub);
            break;
          case "@dataProvider":
            element = node != null ? new PhpDocDataProviderImpl(node) : new PhpDocDataProviderImpl(stub);
            break;
          case "@depends":
            element = node != null ? new PhpDocDependsImpl(node) : new PhpDocDependsImpl(stub);
            break;
          case "@covers":
            element = node != null ? new PhpDocCoversTagImpl(node) : new PhpDocCoversTagImpl(stub);
            break;
          case "@lang":
            element = node != null ? new PhpDocLangTagImpl(node) : new PhpDocLangTagImpl(stub);
            break;
          default:
            // Names listed in PhpDocumentationProvider.TEMPLATE_TAGS become template tags; every
            // other name gets the generic PhpDocTagImpl with the phpDocTag stub type.
            element = PhpDocumentationProvider.TEMPLATE_TAGS.contains(name)
                      ? node != null ? new PhpDocTemplateTagImpl(node) : new PhpDocTemplateTagImpl(stub)
                      : node != null ? new PhpDocTagImpl(node) : new PhpDocTagImpl(stub, PhpDocStubElementTypes.phpDocTag);
            break;
        }
      }
    } else if (elementType == phpDocSpecialTag) {
      element = node != null ? new PhpDocMethodTagImpl(node) : new PhpDocMethodTagImpl(stub);
    } else if(elementType == phpDocReturn) {
      element = node != null ? new PhpDocReturnTagImpl(node) : new PhpDocReturnTagImpl(stub);
    } else if( elementType == phpDocMixin ) {
      // Mixin tags reuse the generic tag class, but the stub records phpDocMixin so the stubbed
      // element keeps its own element type.
      element = node != null ? new PhpDocTagImpl(node) : new PhpDocTagImpl(stub,PhpDocStubElementTypes.phpDocMixin);
    }
    else if (elementType == phpDocThrows) {
      element = node != null ? new PhpDocThrowsTagImpl(node) : new PhpDocThrowsTagImpl(stub);
    }
    else if(elementType == phpDocParam) {
      // This passes phpDocParam as the stub type, which is what separates it from @global tags
      // built at the line for that case.
      element = node != null ? new PhpDocParamTagImpl(node) :
                new PhpDocParamTagImpl(stub, PhpDocStubElementTypes.phpDocParam);
    } else if(elementType == phpDocType) {
      // From here on, each type is built only from node, so these element types are expected to be
      // created from parsed source and not from stubs.
      element = new PhpDocTypeImpl(node);
    } else if(elementType == phpDocRef) {
      element = new PhpDocRefImpl(node);
    } else if(elementType == phpDocVariable) {
      element = new PhpDocVarImpl(node);
    } else if(elementType == phpDocString) {
      // PHPDoc string elements reuse the PHP string literal class.
      element = new StringLiteralExpressionImpl(node);
    } else if(elementType == phpDocProperty) {
      element = new PhpDocPropertyImpl(node);
    } else if(elementType == phpDocTemplate) {
      element = new PhpDocTemplateParameterImpl(node);
    } else if(elementType == phpDocMethod) {
      element = new PhpDocMethodImpl(node);
    } else {
      // Any element type not matched above gets the general PHP PSI element.
      element = new PhpPsiElementImpl<>(node);
    }

    return element;
  }

}
