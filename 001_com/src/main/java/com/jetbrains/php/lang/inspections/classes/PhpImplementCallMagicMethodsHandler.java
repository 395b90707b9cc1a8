package com.jetbrains.php.lang.inspections.classes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpImplementCallMagicMethodsHandler {
  private final List<String> docMethodDefs;

  @NotNull
  private final PhpClass myPhpClass;
  @NotNull
  private final Project myProject;

  PhpImplementCallMagicMethodsHandler(@NotNull Project project, @NotNull PhpClass phpClass) {
    docMethodDefs = new ArrayList<>();
    myPhpClass = phpClass;
    myProject = project;
  }

  void addDocMethod(@NotNull PhpDocMethod method) {
    docMethodDefs.add(getDocMethodDef(method));
  }

  /**
   * @param docMethod {@link PhpDocMethod} instance
   * @return doc method declaration string, e.g. {@code @method void methodName(type1 $val1, type1 $val2)}
   */
  @NotNull
  private static String getDocMethodDef(@NotNull PhpDocMethod docMethod) {
    StringBuilder result = new StringBuilder();
    // The type written before the method signature in the tag sits just before it, not inside the
    // PhpDocMethod element.
    PsiElement methodType = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docMethod, true);
    // When no explicit type token precedes the method, the resolved global type is used instead.
    String typeStr = PhpPsiUtil.isOfType(methodType, PhpDocElementTypes.phpDocMethodType) ? methodType.getText() :
                     docMethod.getGlobalType().toStringResolved();
    return result.append("@method").append(' ').append(typeStr).append(' ').append(docMethod.getText()).toString();
  }

  @Nullable
  PsiElement overrideCallMethodIfNeeded() {
    // check whether this class already has '__call' defined
    for (Method method : myPhpClass.getOwnMethods()) {
      // Only the class's own methods are checked, so an inherited __call does not stop generation.
      if ("__call".equals(method.getName())) {
        // the method is already exist
        return null;
      }
    }

    // The __call signature is copied from the standard object class so the generated override
    // matches it.
    PhpClass objectClass = PhpClassHierarchyUtils.getObject(myProject);
    // find __call method in the standard parent class
    Method callMethod = null;
    if (objectClass != null) {
      for (Method method : objectClass.getMethods()) {
        if ("__call".equals(method.getName())) {
          callMethod = method;
          break;
        }
      }
    }
    // Nothing is generated without a template or without collected definitions.
    if (callMethod != null && !docMethodDefs.isEmpty()) {
      StringBuilder methodBody = new StringBuilder();
      String lastDef = docMethodDefs.get(docMethodDefs.size() - 1);
      for (String methodDef : docMethodDefs) {
        methodBody.append(" // TODO: Implement ").append(methodDef);
        if (!Strings.areSameInstance(methodDef, lastDef)) {
          methodBody.append('\n');
        }
      }
      // From PHP 8.0 the override keeps type declarations; for older levels it is generated
      // without them.
      String callMethodText = PhpLanguageLevel.current(myProject).isAtLeast(PhpLanguageLevel.PHP800)
                              ? PhpCodeUtil.createOverridingMethodText(myPhpClass, callMethod, methodBody.toString(),
                                                                       PhpDocCreationOption.COPY_IF_ABSTRACT, false)
                              : PhpCodeUtil.createOverridingMethodTextWithoutTypeDeclarations(callMethod, methodBody.toString(),
                                                                                             PhpDocCreationOption.COPY_IF_ABSTRACT, false);
      Method newCallMethod = PhpPsiElementFactory.createMethod(myProject, callMethodText);
      PsiElement insertBefore = myPhpClass.getLastChild();
      // Inserts just before the class's closing brace; if the last child is not that brace,
      // nothing is inserted and null is returned.
      if (PhpPsiUtil.isOfType(insertBefore, PhpTokenTypes.chRBRACE)) {
        return myPhpClass.addBefore(newCallMethod, insertBefore);
      }
    }
    return null;
  }

  @Nullable
  PsiElement updateClassDoc() {
    PhpDocComment docComment = myPhpClass.getDocComment();
    StringBuilder docCommentTemplate = new StringBuilder();
    // The "<?php" prefix makes the text parse as PHP code so the doc comment can be built from it.
    docCommentTemplate.append("<?php\n/**\n");
    for (String docMethodDef : docMethodDefs) {
      docCommentTemplate.append("* ").append(docMethodDef).append('\n');
    }
    docCommentTemplate.append("*/");
    // create new dummy doc comment
    PhpDocComment newDocComment = PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, docCommentTemplate.toString());
    if (newDocComment != null) {
      // then do the necessary merging
      if (docComment == null) {
        // if the class doesn't have a doc, simply add this new doc
        return myPhpClass.getParent().addBefore(newDocComment, myPhpClass);
      }
      else {
        // merge the new doc
        PsiElement insertAfter = docComment.getLastChild();
        if (PhpPsiUtil.isOfType(insertAfter, PhpDocTokenTypes.DOC_COMMENT_END)) {
          insertAfter = insertAfter.getPrevSibling();
          if (insertAfter instanceof PsiWhiteSpace) {
            insertAfter = insertAfter.getPrevSibling();
          }
          if (insertAfter != null) {
            PsiElement newDocChild = newDocComment.getLastChild();
            if (PhpPsiUtil.isOfType(newDocChild, PhpDocTokenTypes.DOC_COMMENT_END)) {
              newDocChild = newDocChild.getPrevSibling();
              if (newDocChild instanceof PsiWhiteSpace) {
                newDocChild = newDocChild.getPrevSibling();
              }
            }
            while (newDocChild != null) {
              IElementType childType = newDocChild.getNode().getElementType();
              if (childType != PhpDocTokenTypes.DOC_COMMENT_START) {
                docComment.addAfter(newDocChild, insertAfter);
              }
              newDocChild = newDocChild.getPrevSibling();
            }
          }
        }
        return docComment;
      }
    }
    return null;
  }
}
