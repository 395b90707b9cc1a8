/*
 * Builds documentation text for a method declared through a doc comment tag, scanning that comment
 * once during construction. Each special tag whose method child starts with this method's name
 * supplies the signature, the description that follows it and the tag's return type; a later
 * matching tag overwrites earlier values. The getters only return these cached values, and
 * getDescription turns a missing description into an empty string.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.ClassReference;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodSource extends PhpClassMemberDocSource {
  private final PhpDocMethod myMethod;
  private String myType;
  private String mySignature;
  private String myDescription;

  public PhpDocMethodSource(@NotNull PhpDocMethod method, boolean isGenerationForRenderedDoc) {
    super(method, isGenerationForRenderedDoc);
    myMethod = method;
    // Runs after super and after myMethod is set, because it reads both myMethod and the
    // rendered-doc flag.
    processDocComment();
  }

  private void processDocComment() {
    PhpDocComment docComment = myMethod.getDocComment();
    // With no doc comment, signature, type and description all stay null.
    if (docComment == null) {
      return;
    }

    String methodName = myMethod.getName();
    for (PsiElement child = docComment.getFirstChild(); child != null; child = child.getNextSibling()) {
      ASTNode childNode = child.getNode();
      if (childNode == null
          || childNode.getElementType() != PhpDocStubElementTypes.phpDocSpecialTag) {
        continue;
      }
      boolean matchFound = false;
      // Reset for each tag, so a type from a non-matching tag is not carried over.
      String retType = "";
      for (PsiElement methodTagChild = child.getFirstChild(); methodTagChild != null; methodTagChild =
        methodTagChild.getNextSibling()) {
        if (methodTagChild instanceof PhpDocMethod) {
          PsiElement identifierElement = methodTagChild.getFirstChild();
          if (identifierElement != null && identifierElement.getText().equals(methodName)) {
            mySignature = PhpDocUtil.extractDefinition((PhpDocMethod)methodTagChild, myIsGenerationForRenderedDoc);
            matchFound = true;
          }
        } else {
          ASTNode node = methodTagChild.getNode();
          if (node == null) {
            continue;
          }
          if (node.getElementType() == PhpDocTokenTypes.DOC_METHOD_DESCRIPTION) {
            // Only accepted once the matching method element has been seen earlier in the same
            // tag, so the order of children matters.
            if (matchFound) {
              myDescription = methodTagChild.getText();
            }
          }
          else if (node.getElementType() == PhpDocElementTypes.phpDocMethodType) {
            PsiElement reference = node.getPsi().getFirstChild();
            // A class reference is rendered through appendType relative to the method's context;
            // any other type node contributes its raw text.
            if (reference instanceof ClassReference) {
              StringBuilder builder = new StringBuilder();
              appendType(builder, ((ClassReference)reference).getType(), myMethod.getContext(), myIsGenerationForRenderedDoc);
              retType = builder.toString();
            }
            else {
              retType = methodTagChild.getText();
            }
          }
        }
      }
      if (matchFound) {
        // Assigned even when the tag had no type node, in which case the type becomes an empty
        // string.
        myType = retType;
      }
    }
  }

  @Override
  @NlsSafe
  public @NotNull String getTitle() {
    return mySignature;
  }

  @Override
  public String getReturnType() {
    return myType;
  }

  @Override
  public @NotNull String getDescription() {
    return myDescription != null ? myDescription : "";
  }
}
