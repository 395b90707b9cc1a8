package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.parser.BasicPhpParserDefinition;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class DeclareImplTest {
  private static final IFileElementType FILE = new IFileElementType("TEST_FILE", PhpLanguage.INSTANCE);
  private static final BasicPhpParserDefinition DEFINITION = new BasicPhpParserDefinition() {
    @Override
    public IFileElementType getFileNodeType() {
      return FILE;
    }

    @Override
    public PsiElement createElement(ASTNode node) {
      return new ASTWrapperPsiElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
      return null;
    }
  };

  private static void collectDeclares(ASTNode node, List<ASTNode> result) {
    if (node.getElementType() == PhpElementTypes.DECLARE) result.add(node);
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) collectDeclares(child, result);
  }

  @Test
  void onlyTheStrictTypesDirectiveIsFound() {
    String text = "<?php declare(ticks=1, STRICT_TYPES=1); declare(ticks=1);";
    ASTNode root = DEFINITION.createParser(null)
      .parse(FILE, PsiBuilderFactory.getInstance().createBuilder(DEFINITION, DEFINITION.createLexer(null), text));
    List<ASTNode> declares = new ArrayList<>();
    collectDeclares(root, declares);
    assertEquals(2, declares.size());
    PsiElement directive = DeclareImpl.getStrictTypesDirective(new DeclareImpl(declares.get(0)));
    assertNotNull(directive);
    assertEquals("STRICT_TYPES=1", directive.getText());
    assertNull(DeclareImpl.getStrictTypesDirective(new DeclareImpl(declares.get(1))));
  }
}
